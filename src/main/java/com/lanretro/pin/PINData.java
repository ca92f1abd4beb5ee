/*
 * Holds the cryptographic material around a PIN: a device key as a SecureString, the key and salt
 * used to encrypt the PIN, and a flag with a second key and salt kept for when server PIN data may
 * not match. It is a Serializable bean with no logic. Each setter stores the reference it is given
 * and each getter returns that same reference, so the byte arrays are shared with callers, not
 * copied.
 */
package com.lanretro.pin;

import com.lanretro.idsc.data.type.SecureString;

import java.io.Serializable;

/**
 * 保存PIN码相关的加密数据
 */
public class PINData implements Serializable {
    /**
     * Fixed so that serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 7734428814363885556L;
    /**
     * 密钥
     */
    private SecureString deviceKey;
    /**
     * PIN码加密密钥
     */
    private byte[] encryptionKeyForPIN;
    /**
     * PIN码加密盐值
     */
    private byte[] pinSalt;
    /**
     * 服务器PIN数据可能不一致时置位
     */
    private boolean possibleServerPinDataMismatch = false;

    /**
     * Earlier key and salt, meaningful together with possibleServerPinDataMismatch; nothing here
     * sets or clears them when the flag changes.
     */
    private byte[] oldEncryptionKeyForPINForPossibleServerPinDataMismatch;
    private byte[] oldSaltForPossibleServerPinDataMismatch;

    public SecureString getDeviceKey() {
        return deviceKey;
    }

    public byte[] getEncryptionKeyForPIN() {
        return encryptionKeyForPIN;
    }

    public byte[] getOldEncryptionKeyForPINForPossibleServerPinDataMismatch() {
        return oldEncryptionKeyForPINForPossibleServerPinDataMismatch;
    }

    public byte[] getOldSaltForPossibleServerPinDataMismatch() {
        return oldSaltForPossibleServerPinDataMismatch;
    }

    public byte[] getPinSalt() {
        return pinSalt;
    }

    public boolean getPossibleServerPinDataMismatch() {
        return possibleServerPinDataMismatch;
    }

    public void setDeviceKey(SecureString deviceKey) {
        this.deviceKey = deviceKey;
    }

    public void setEncryptionKeyForPIN(byte[] encryptionKeyForPin) {
        this.encryptionKeyForPIN = encryptionKeyForPin;
    }

    public void setPossibleServerPinDataMismatch(boolean possibleServerPinDataMismatch) {
        this.possibleServerPinDataMismatch = possibleServerPinDataMismatch;
    }

    public void setOldEncryptionKeyForPINForPossibleServerPinDataMismatch(byte[] oldEncryptionKeyForPINForPossibleServerPinDataMismatch) {
        this.oldEncryptionKeyForPINForPossibleServerPinDataMismatch = oldEncryptionKeyForPINForPossibleServerPinDataMismatch;
    }

    public void setOldSaltForPossibleServerPinDataMismatch(byte[] oldSaltForPossibleServerPinDataMismatch) {
        this.oldSaltForPossibleServerPinDataMismatch = oldSaltForPossibleServerPinDataMismatch;
    }

    public void setPinSalt(byte[] pinSalt) {
        this.pinSalt = pinSalt;
    }
}
