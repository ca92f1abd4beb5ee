/*
 * Holds only constants: int message codes plus string identifiers and keys. Other code compares
 * against these values, so changing a value changes what those comparisons match.
 */
package com.lanretro.idsc.data.type;

public interface IdscMessage {
    /**
     * Codes 0 to 5 and 7 are taken, so a new code needs a value outside that set to stay distinct.
     */
    public static final int MESSAGE_VAULT_SYNCED = 0;
    public static final int MESSAGE_VAULT_SYNC_ERROR = 1;
    public static final int AUTH_EXPIRED_PIN_DELETED_MESSAGE = 2;
    public static final int MESSAGE_VAULT_SYNC_ERROR_MAX_RETRY = 3;
    public static final int MESSAGE_VAULT_SYNC_SUCCESS_PING = 4;
    public static final int MESSAGE_VAULT_SYNC_UNAUTHORIZED = 5;
    public static final int MESSAGE_VAULT_OBFUSCATION_KEY_NULL = 7;

    /**
     * Each dotted identifier must match exactly wherever it is compared. DATA_FIELD and
     * TYPE_VAULT_MESSAGE are plain keys instead.
     */
    public static final String IDSC_MESSAGE = "com.lanretro.idsafe.message";
    public static final String DATA_FIELD = "idsc_data";
    public static final String SSL_EXCEPTION_MESSAGE = "com.lanretro.idsafe.sslexception.message";
    public static final String SSL_CERTIFICATE_MESSAGE = "com.lanretro.idsafe.sslcertificate.message";
    public static final String AUTH_EXPIRED_MESSAGE = "com.lanretro.idsafe.authexpire.message";
    public static final String VAULT_STOREKEYS_MESSAGE = "com.lanretro.idsafe.vault.StoreKeys.message";
    public static final String VAULT_STOREKEYS_FETCH_MESSAGE = "com.lanretro.idsafe.vault.StoreKeys.fetch.message";
    public static final String VAULT_STOREKEYS_DECRYPT_MESSAGE = "com.lanretro.idsafe.vault.StoreKeys.decrypt.message";
    public static final String VAULT_PASSWORD_CHANGE_MESSAGE = "com.lanretro.idsafe.vault.passwordchange.message";
    public static final String VAULT_NOT_FOUND_MESSAGE = "com.lanretro.idsafe.vault.reset.message";
    public static final String VAULT_KEYSTORE_MESSAGE = "com.lanretro.idsafe.vault.KeyStore.message";

    /**
     * Interface fields are implicitly public static final, so these are the same kind of constant
     * as those above.
     */
    String VAULT_REMOTE_UNLOCK_REQUEST = "com.lanretro.idsafe.vault.remote.unlock.request";
    String TYPE_VAULT_MESSAGE = "vault_message";


}
