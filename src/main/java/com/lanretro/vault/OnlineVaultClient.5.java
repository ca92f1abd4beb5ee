package com.lanretro.vault;

import android.content.BroadcastReceiver;
import app.security.ByteArrays;
import app.security.IdsafeUtils;
import app.security.VaultKeys;
import com.google.protobuf.ByteString;
import com.lanretro.idsc.IdscPreference;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.idsc.exception.AccountNotExistException;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.NAGUIDMismatchException;
import com.lanretro.idsc.exception.PINInCorrectAttemptsExceededException;
import com.lanretro.idsc.exception.PINInCorrectException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.exception.ServerSideException;
import com.lanretro.mobile.idsc.shared.config.ConfigurationManager;
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.nks.NksClient;
import com.lanretro.oxygen.datastore.messages.DataStore;
import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;
import com.lanretro.pin.PINData;
import com.lanretro.spoc.SpocClient;
import com.lanretro.symoxygen.OxygenResponse;
import com.lanretro.symoxygen.Session;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.Tags;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.data.Wallet;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import logging.LoggingController;

public class OnlineVaultClient extends VaultClient implements SpocClient.MessageCallback, Runnable {
    public Thread syncThread;
    public boolean vaultOpen = false;
    public Session session;

    public final Object keyLock = new Object();
    public Boolean keyCached;

    public BroadcastReceiver broadcastReceiver;

    public final int aesKeySize;

    public class ChallengeContext {
        public DataStore.ChallengeResponseList challengeResponses = null;
        public byte[] challengeSalt = null;
        public byte[] challengeBytes = null;
        public byte[] challengePrivateKey = null;
    }

    public enum PIN_CRUD_TYPE {
        CREATE, SALT_ROTATE, CHANGE, DELETE;

        public static PIN_CRUD_TYPE[] all() {
            return values();
        }
    }

    /**
     * Returns true only when both vaults are non-null and their salts differ by content. A null on
     * either side counts as unchanged.
     */
    public final boolean challengeSaltChanged(Vault oldVault, Vault newVault) {
        if (oldVault != null && newVault != null) {
            if (!Arrays.equals(oldVault.getChallengeSalt(), newVault.getChallengeSalt())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encrypts the vault key with the PIN into EKC, derives the lookup key and posts both to NKS.
     * A CREATE that hits auth expiry logs out at once. The other operations retry once with a new
     * service ticket, and a second expiry logs out and rethrows.
     */
    public final int postEkc(SecureString pin, PIN_CRUD_TYPE pinCrudType) throws VaultException, RatingThresholdException, IOException, NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException, AuthExpireException {
        int result;
        PINData pinData = new PINData();
        pinData.setPinSalt(vault.getPinSalt());
        pinData.setEncryptionKeyForPIN(vault.getEncryptionKeyForPIN());
        String.format("postEKC - encrypting Vault Key and getting EKC. PIN Operation : %s", pinCrudType.toString());
        SecureBinary EKC;
        try {
            EKC = encryptVaultKeyWithPin(pin, this.vaultKey, this.deviceKey.access(), pinData);
        } finally {
            if (this.deviceKey != null) {
                this.deviceKey.release();
            }
        }
        String.format("postEKC - Creating PBKDF2 PIN Lookup Key : %s", pinCrudType.toString());
        // The salt is read from pinData after encryptVaultKeyWithPin has run, so the same PINData
        // object supplies the salt here and to storePinData. The derived lookup key is 32 bytes
        // from 1000 PBKDF2 iterations.
        SecureBinary pinLookupKey = Vault.PBKDF2(pin, 32, pinData.getPinSalt(), 1000);
        // CREATE always starts from a cleared token and a freshly fetched service ticket. Because
        // of that, an expiry during CREATE is not retried below.
        if (pinCrudType == PIN_CRUD_TYPE.CREATE) {
            NksClient.getInstance().clearToken();
            String token = getAccessTokenOrExpire();
            NksClient.getInstance().setServiceTicket(token);
        }
        try {
            result = postKeysToNks(pinLookupKey, vault.getDeviceKey(), EKC, pinData, pinCrudType);
        } catch (AuthExpireException eae) {
            if (pinCrudType == PIN_CRUD_TYPE.CREATE) {
                handleAuthExpired();
                throw eae;
            }
            String newServiceTicket = getAccessTokenOrExpire();
            try {
                NksClient.getInstance().setServiceTicket(newServiceTicket);
                result = postKeysToNks(pinLookupKey, vault.getDeviceKey(), EKC, pinData, pinCrudType);
            } catch (AuthExpireException eae2) {
                handleAuthExpired();
                throw eae2;
            }
        }
        return result;
    }

    @Override
    public List<Tags> getTags() {
        // Returns null while the vault is closed, like the other getters, so callers must handle
        // null as well as an empty list.
        if (!vaultOpen)
            return null;
        return vault != null ? vault.getTags() : null;
    }

    @Override
    public long getVaultVersion() {
        if (!vaultOpen) {
            LoggingController.a(Level.INFO, getClass().getName(), "getVaultVersion", "Vault is not open.");
            return 0;
        }
        return vault != null ? vault.getVaultVersion() : 0;
    }

    @Override
    public String getVaultVersionETag() {
        if (!vaultOpen) {
            LoggingController.a(Level.INFO, getClass().getName(), "getVaultVersion", "Vault is not open.");
            return null;
        }
        return vault != null ? vault.getVaultVersionEtag() : null;
    }

    @Override
    public List<Wallet> getWallets() {
        if (!vaultOpen) {
            LoggingController.a(Level.INFO, getClass().getName(), "getWallets", "Vault is not open. There's no Wallets.");
            return null;
        }
        return vault != null ? vault.getWallets() : null;
    }

    @Override
    public boolean hasCache() {
        String vaultFile = context.getFilesDir() + java.io.File.separator + getDataFileName();
        java.io.File tempFile = new java.io.File(vaultFile);
        LoggingController.a(Level.INFO, getClass().getName(), "hasCache",
                String.format("local cache check - cache is present: %b", tempFile.exists()));
        boolean exists = tempFile.exists();
        // An existing cache is deleted and reported as absent when the user is not yet marked
        // upgraded and is upgrading from the build range checked by
        // isUserUpgradeFrom2_5OrOlderBuild.
        if (!ConfigurationManager.getInstance().isUserAlreadyUpgraded(
                IdscPreference.getNaGuid()) && exists && ConfigurationManager.getInstance()
                .isUserUpgradeFrom2_5OrOlderBuild(IdscPreference.getNaGuid())) {
            clearCache(IdscPreference.getNaGuid());
            exists = false;
        }
        return exists;
    }

    @Override
    public boolean hasPIN() {
        return vault != null && vault.hasPIN();
    }

    @Override
    public boolean hasVault() throws IOException, AuthExpireException {
        Vault tempVault = new Vault();
        // When online, this checks the server using a throwaway Vault. When offline, it falls back
        // to restoring the cached vault.
        boolean result = IdsafeUtils.isInternetConnected(context) ? checkOnlineVault(tempVault) : restoreCachedVault();
        return result;
    }

    @Override
    public boolean isVaultDirty() {
        if (!vaultOpen) {
            LoggingController.a(Level.INFO, getClass().getName(), "isVaultDirty", "Vault is not open.");
            return false;
        }
        LoggingController.a(Level.INFO, getClass().getName(), "isVaultDirty", String.format("Vault is dirty: %b", vault != null && vault.hasPendingChanges()));
        return (vault != null && vault.hasPendingChanges());
    }

    @Override
    public boolean isVaultOpen() {
        return vaultOpen;
    }

    /**
     * The change is queued in memory first, then the cache is written. On success, one thread
     * waiting on keyLock is woken. On failure, the queued change is removed so memory matches the
     * cache.
     */
    public final boolean commitObject(IdscObject o) {
        if (!vaultOpen) {
            LoggingController.a(Level.INFO, getClass().getName(), "commitObjectToVault", "Vault is not open. Cannot make changes to it.");
            return false;
        }
        if (vault != null) {
            vault.addPendingChanges(o);
            if (cacheVault2()) {
                synchronized (keyLock) {
                    keyLock.notify();
                }
                return true;
            }
            else {
                vault.removePendingChange(o, false);
            }
        }
        return false;
    }

    /**
     * A null list returns false. All objects are queued before one cache write and are all removed
     * again if that write fails. An empty list still writes the cache and notifies, returning true
     * when the write succeeds.
     */
    public final boolean commitObjects(List<IdscObject> toSend) {
        if (!vaultOpen) {
            LoggingController.a(Level.INFO, getClass().getName(), "commitObjectToVault", "Vault is not open. Cannot make changes to it.");
            return false;
        }
        if (toSend == null) {
            return false;
        }
        if (vault != null) {
            for (IdscObject o : toSend) {
                vault.addPendingChanges(o);
            }
            if (cacheVault2()) {
                synchronized (keyLock) {
                    keyLock.notify();
                }
                return true;
            }
            else {
                for (IdscObject o : toSend) {
                    vault.removePendingChange(o, false);
                }
            }
        }
        return false;
    }

    /**
     * On success the PIN data is written into the vault and cache. A socket timeout leaves the
     * server state unknown, so a local backup is kept before rethrowing: SALT_ROTATE and CHANGE
     * keep the PIN data, CREATE keeps the device key, and DELETE keeps nothing. Every failure path
     * rethrows.
     */
    public final int postKeysToNks(SecureBinary pinLookupKey, SecureString deviceKey, SecureBinary EKC, PINData pinData, PIN_CRUD_TYPE pinCrudType) throws RatingThresholdException, IOException, AuthExpireException, NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException, VaultException {
        int result;
        try {
            String.format("postEncryptionKeyAndChallengeKeyToNKS - PIN Operation: %s", pinCrudType.toString());
            result = NksClient.getInstance().postBinary(deviceKey.toString(), pinLookupKey, EKC);
            storePinData(pinData);
        } catch (SocketTimeoutException e) {
            String.format("postEncryptionKeyAndChallengeKeyToNKS - SocketTimeoutException, possible server data mismatch scenario, will initiate backup data: %s", e.getMessage());
            if (pinCrudType == PIN_CRUD_TYPE.SALT_ROTATE || pinCrudType == PIN_CRUD_TYPE.CHANGE) {
                savePINData(pinData);
            } else if (pinCrudType == PIN_CRUD_TYPE.CREATE) {
                storePIN(deviceKey);
            }
            throw e;
        } catch (NAGUIDMismatchException e3) {
            String.format("postEncryptionKeyAndChallengeKeyToNKS - NAGUIDMismatchException, means some data inconsistency, NA logout user: %s", e3.getMessage());
            handleAuthExpired();
            throw e3;
        } catch (AccountNotExistException e2) {
            String.format("postEncryptionKeyAndChallengeKeyToNKS - AccountNotExistException: %s", e2.getMessage());
            // Only CHANGE and SALT_ROTATE wipe the local PIN state and persist the wipe here. The
            // broadcast goes out only when the vault is opened.
            if (pinCrudType == PIN_CRUD_TYPE.CHANGE || pinCrudType == PIN_CRUD_TYPE.SALT_ROTATE) {
                purgePinState(true);
                if (opened) {
                    broadcastVaultMessage(2);
                }
            }
            throw e2;
        }
        return result;
    }

    /**
     * This re-posts the PIN as a CHANGE, using the in-memory PIN first and otherwise the stored
     * encrypted PIN, which is read only on Marshmallow and above. Any failure removes the PIN,
     * clears the encrypted copy and turns off the randomized keypad. Failures in that cleanup are
     * only logged.
     */
    public final void preservePin() {
        try {
            String key = IdscPreference.getNA() + "_encryptedPIN";
            String str = ConfigurationManager.getInstance().getEncryptedPIN(key);
            if (pin != null) {
                postEkc(pin, PIN_CRUD_TYPE.CHANGE);
            } else if (str != null && Utils.isMarshMallowAndAbove()) {
                String clearPin = VaultKeys.decryptString(key, str);
                if (clearPin != null)
                    postEkc(new SecureString(clearPin), PIN_CRUD_TYPE.CHANGE);
            }
        } catch (Exception e) {
            try {
                deletePIN();
                clearEncryptedPIN();
                ConfigurationManager.getInstance().setPin(2, IdscPreference.getNaGuid());
                ConfigurationManager.getInstance().setRandomizeKeypadEnable(false, IdscPreference.getNaGuid());
            } catch (Exception exg) {
                LoggingController.a(Level.INFO, getClass().getName(), "preservePIN", "Exception when deleting pin: " + exg.getMessage());
            }
            LoggingController.a(Level.INFO, getClass().getName(), "preservePIN", "Failed to preserve PIN: " + e.getMessage());
        }
    }

    /**
     * The salt and key are copied into the vault before the PINData copies are cleared, so
     * reversing the order would lose them. The PINData object keeps its own salt and key only
     * while the possible server mismatch flag is set, so those values stay available for a later
     * retry.
     */
    public final void storePinData(PINData pinData) {
        vault.setPinSalt(pinData.getPinSalt());
        vault.setEncryptionKeyForPIN(pinData.getEncryptionKeyForPIN());
        if (!pinData.getPossibleServerPinDataMismatch()) {
            pinData.setPinSalt(null);
            pinData.setEncryptionKeyForPIN(null);
        }
        vault.setPINData(pinData);
        cacheVault2();
    }

    /**
     * This also resets the PIN fail count. The cache is written only when save is true.
     */
    public final void purgePinState(boolean save) {
        vault.purgePin();
        pin = null;
        IdscPreference.setPinFailCount(0);
        if (save)
            cacheVault2();
    }

    /**
     * The first 16 bytes are the IV and the rest is ciphertext. For example, a 48-byte message
     * gives a 16-byte IV and 32 bytes of ciphertext. With NoPadding the ciphertext length must be
     * a multiple of 16, and the output has the same length with no padding stripped.
     */
    public byte[] decryptAes(final byte[] key, byte[] message) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException, InvalidVaultPasswordException {

        byte[] IV = ByteArrays.copyOfRange(message, 0, 16);
        byte[] encrypted = ByteArrays.copyOfRange(message, 16, message.length);

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(IV);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * The cache is written only when the mismatch flag was set and is now cleared. Every exception
     * is swallowed, so this never throws to the caller.
     */
    public final void clearPinSecrets() {
        try {
            PINData pinData = vault.getPINData();
            if (pinData != null) {
                if (pinData.getPossibleServerPinDataMismatch()) {
                    pinData.setPossibleServerPinDataMismatch(false);
                    pinData.setPinSalt(null);
                    pinData.setEncryptionKeyForPIN(null);
                    cacheVault2();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The key comes from the cached device key first. Otherwise it is derived from the challenge
     * material when the vault is not opened or a password is held, and otherwise from the PIN,
     * caching the result in deviceKey. Every checked failure is rethrown as VaultException. An
     * empty challenge list returns null.
     */
    public final DataStoreV2.ChallengeList decryptChallenges(Vault vault, OxygenResponse<DataStoreV2.NodeList> nodeList) throws VaultException, InvalidVaultPasswordException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException {
        String.format("decryptChallenge() bags=%d, challenges=%d",
                nodeList.getChallengeList().getChallengesList().size(),
                nodeList.getChallengeList().getChallengesCount());
        LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format(
                "decryptChallenge() bags=%d, challenges=%d",
                nodeList.getChallengeList().getChallengesList().size(),
                nodeList.getChallengeList().getChallengesCount()));
        ChallengeContext ctx = new ChallengeContext();
        // This fills ctx before the loop because aesDecryptChallenge reads the salt, bytes and
        // private key from it.
        readChallengeFromNodes(vault, nodeList, "decryptChallenge", ctx);

        DataStoreV2.ChallengeList challengeResponseList = null;
        // Decrypt each challenge payload and wrap it with the original
        // challenge header; the result holds the last decrypted challenge
        for (DataStoreV2.Challenge challenge : nodeList.getChallengeList().getChallengesList()) {
            String.format("  ChallengeRequest: challenge=%s(%d) appid=%d sessionid=%d", challenge.getClientData(), challenge.getClientData().size(), challenge.getAppId(), challenge.getSessionId());
            LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("  ChallengeRequest: challenge=%s(%d) appid=%d sessionid=%d", challenge.getClientData(), challenge.getClientData().size(), challenge.getAppId(), challenge.getSessionId()));
            byte[] challengeAsBytes = challenge.getClientData().toByteArray();
            byte[] decryptedBytes;
            byte[] encryptionKey;
            try {
                if (keyCached && deviceKey != null) {
                    encryptionKey = deviceKey.access();
                } else {
                    if (!opened || vaultPassword != null) {
                        encryptionKey = aesDecryptChallenge(vault, vaultPassword, ctx.challengeBytes, ctx.challengeSalt, ctx.challengePrivateKey);
                    } else {
                        if (deviceKey == null) {
                            SecureBinary key2 = getChallengeKey2(pin);
                            // The clone gives deviceKey its own copy of the key bytes, independent
                            // of the array held by key2.
                            deviceKey = new SecureBinary(key2.access().clone());
                        }
                        encryptionKey = deviceKey.access();
                    }
                }
                decryptedBytes = decryptAes(encryptionKey, challengeAsBytes);
            } catch (IOException e2) {
                LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("IOException: %s", e2.getMessage()));
                throw new VaultException("IOException: " + e2.getMessage(), e2);
            } catch (InvalidKeyException e3) {
                LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("InvalidKeyException: %s", e3.getMessage()));
                throw new VaultException("InvalidKeyException: " + e3.getMessage(), e3);
            } catch (NoSuchAlgorithmException e4) {
                LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("NoSuchAlgorithmException: %s", e4.getMessage()));
                throw new VaultException("NoSuchAlgorithmException: " + e4.getMessage(), e4);
            } catch (IllegalBlockSizeException e5) {
                LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("IllegalBlockSizeException: %s", e5.getMessage()));
                throw new VaultException("IllegalBlockSizeException: " + e5.getMessage(), e5);
            } catch (NoSuchPaddingException e6) {
                LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("NoSuchPaddingException: %s", e6.getMessage()));
                throw new VaultException("NoSuchPaddingException: " + e6.getMessage(), e6);
            } catch (BadPaddingException e7) {
                LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("BadPaddingException: %s", e7.getMessage()));
                throw new VaultException("BadPaddingException: " + e7.getMessage(), e7);
            } catch (InvalidAlgorithmParameterException e8) {
                LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("InvalidAlgorithmParameterException: %s", e8.getMessage()));
                throw new VaultException("InvalidAlgorithmParameterException: " + e8.getMessage(), e8);
            } catch (NoSuchProviderException e9) {
                LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("NoSuchProviderException: %s", e9.getMessage()));
                throw new VaultException("NoSuchProviderException: " + e9.getMessage(), e9);
            } catch (RatingThresholdException ee) {
                LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("RatingThresholdException: %s", ee.getMessage()));
                throw new VaultException("RatingThresholdException: " + ee.getMessage(), ee);
            } catch (AuthExpireException eae) {
                LoggingController.a(Level.INFO, getClass().getName(), "decryptChallenge", String.format("AuthExpireException: %s", eae.getMessage()));
                throw new VaultException("AuthExpireException: " + eae.getMessage(), eae);
            } finally {
                if (deviceKey != null) {
                    deviceKey.release();
                }
            }
            DataStoreV2.Challenge challengeDecrypted = DataStoreV2.Challenge.newBuilder()
                    .setDecryptedChallenge(ByteString.copyFrom(decryptedBytes))
                    .setAppId(aesKeySize)
                    .setSessionId(challenge.getSessionId())
                    .setEntityId(challenge.getEntityId()).build();
            challengeResponseList = DataStoreV2.ChallengeList.newBuilder()
                    .addChallenges(challengeDecrypted).build();
        }
        return challengeResponseList;
    }
}
