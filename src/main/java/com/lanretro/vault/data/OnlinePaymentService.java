package com.lanretro.vault.data;

import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.vault.data.annotations.Column;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;
import com.lanretro.vault.data.type.VaultObjectType;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Online payment entity stored in vault, corresponds to obj_type = 14
 *
 *
 */
@Entity
@Table(name = "/32/IDSC/14")
public class OnlinePaymentService extends Wallet implements Serializable {

    /**
     * Serialized forms carry this value; changing it makes earlier serialized objects fail to
     * deserialize.
     */
    private static final long serialVersionUID = 2L;
    protected byte[] login;
    protected byte[] secure;
    protected byte[] lastUsed;
    protected String identity;

    public OnlinePaymentService() {
        super();

        // Both constructors must set mType after super(), or the object keeps whatever type the
        // parent assigned.
        mType = VaultObjectType.ONLINE_PAYMENT_SERVICE;
    }

    /**
     * Return decrypted SecureString object for key 4000
     *
     * @return a decrypted secure string for key 4000
     */
    public SecureString decryptLogin(
            SecureBinary encryptionKey,
            SecureBinary obfuscationKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptString(encryptionKey, obfuscationKey, getLogin(), "4000");
    }

    /**
     * Return decrypted value for key 2000
     *
     * @return decrypted bool for key 2000
     */
    public Boolean decryptSecure(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptBoolean(encryptionKey, null, getSecure(), "2000");
    }

    /**
     * Encrypt value for key 4000
     *
     * @param encryptionKey
     *            key to encrypt data
     * @param obfuscationKey
     *            key to obfuscate
     * @param login
     *            login to encrypt
     */
    public void encryptLogin(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString login)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // If encryption throws, setLogin is never reached, so the previous login bytes stay in
        // place.
        this.setLogin(this.encryptSecureString(encryptionKey, obfuscationKey, login, "4000"));
    }

    /**
     * Get identity used to store a online payment service.
     * This field is not persistable
     *
     * @return identity
     */
    public String getIdentity() {
        return identity;
    }

    /**
     * Get byte form of object attribute login
     *
     * @return encrypted bytes for key 4000
     */
    @Column(name = "4000")
    public byte[] getLogin() {
        return login;
    }

    /**
     * Get byte form of secure
     *
     * @return encrypted bytes for key 2000
     */
    @Column(name = "2000")
    public byte[] getSecure() {
        return secure;
    }

    /**
     * Set identity used to store a payment source.
     * This field is not persistable
     *
     * @param identity
     *            identity
     */
    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * Set encrypted bytes for key 4000
     *
     * @param encrypted bytes for key 4000
     */
    public void setLogin(byte[] login) {
        this.login = login;
    }

    /**
     * Set encrypted bytes for key 2000
     *
     * @param encrypted bytes for key 2000
     */
    public void setSecure(byte[] secure) {
        this.secure = secure;
    }

    /**
     * Create an online payment service
     *
     * @param guid for object
     */
    public OnlinePaymentService(String guid) {
        super(guid);

        mType = VaultObjectType.ONLINE_PAYMENT_SERVICE;
    }
}
