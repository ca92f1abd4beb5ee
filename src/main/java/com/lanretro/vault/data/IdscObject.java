/*
 * Encrypts and decrypts single field values of vault records, and gives each record its identity,
 * timestamp and ordering. encrypt frames a payload as checksum, type code, little-endian length
 * and data, AES-CBC encrypts it under the first 32 bytes of clientKey with a random IV, and puts
 * an HMAC-SHA256 of IV plus ciphertext in front, keyed from a later slice of clientKey. decrypt
 * undoes these steps in reverse order and throws on any mismatch. The checksum mixes in the record
 * path "/SPS/User" + table name + '/' + key and the field name, so a value decrypts only for the
 * same record and field. The typed helpers choose the type code and path, and decryptOrEmpty turns
 * any failure into an empty result.
 */
package com.lanretro.vault.data;

import app.security.ByteArrays;
import app.security.ElapsedTimer;
import app.security.IdsafeUtils;

import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.vault.data.annotations.Column;
import com.lanretro.vault.data.annotations.Table;
import com.lanretro.vault.data.type.VaultObjectStatus;
import com.lanretro.vault.data.type.VaultObjectType;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Java representation of id safe client key store object.
 */
public class IdscObject implements Serializable, Comparable<IdscObject> {

    private static final long serialVersionUID = -3034105435694641113L;

    /**
     * All instances share this generator, and encrypt draws each fresh IV from it; it is seeded
     * from the current time in milliseconds.
     */
    public static final SecureRandom random = new SecureRandom(Utils.longToBytes(System.currentTimeMillis()));

    /**
     * The setters, init and the keyed constructor always write mId and mKey together, so the two
     * normally hold the same string; equals and hashCode check mKey first.
     */
    protected String mId;
    protected String mKey;
    /**
     * init and the keyed constructor set this in seconds from IdsafeUtils.currentTimeSeconds.
     * compareTo and resolveConflicts unbox it, so both objects need a non-null value.
     */
    protected Long mLastUpdate;
    protected Boolean mFavorite;
    protected VaultObjectType mType;
    protected VaultObjectStatus mStatus;

    public static final int SHA1_DIGESTLEN = 20;
    public static final int SHA2_DIGESTLEN = 32;

    public static final int AES_KEY_SIZE = 32;
    public static final int AES_INIT_VECTOR_SIZE = 16;

    public static final int DIGEST_LENGTH = 32;
    public static final int HMAC_KEY_SIZE = 23;
    
    /**
     * Masks off the sign extension so a byte reads as 0..255, e.g. (byte) 0xF0 gives 240 rather
     * than -16; readUnsignedInt relies on this before it shifts.
     */
    public static long unsigned(byte unsignedByteAsValue) {
        return (unsignedByteAsValue & 0xff);
    }

    // XORs the buffer in 4-byte little-endian words; a trailing partial word is padded with fixed bytes.
    public static long calculateChecksum(long n, byte[] buffer, int offset, int count) {

        int index;

        // An empty range still changes the running value, by XOR with a fixed constant, so an
        // empty path, name or payload still changes the checksum.
        if (count == 0) {
            return (n ^ 0x12052010);
        }

        // Reads whole words only: for count 6 from offset 0 the loop reads bytes 0..3, stops with
        // index 4, and leaves two bytes for the tail step.
        for (index = offset; index <= offset + count - 4; index += 4) {
            n ^= readUnsignedInt(buffer, index);
        }

        // The leftover bytes overwrite the start of the fixed filler, so two leftover bytes form a
        // word with the last two filler bytes. encrypt and decrypt both feed the one-byte type
        // code through this path, so their checksums agree.
        if (index < offset + count) {
            byte[] array = new byte[] { 0x10, 0x20, 0x05, 0x12 };
            int remainingLength = offset + count - index;
            System.arraycopy(buffer, index, array, 0, remainingLength);
            n ^= readUnsignedInt(array, 0);
        }

        return n;
    }

    /**
     * Produces the four little-endian bytes of n, e.g. 0x01020304 gives {0x04, 0x03, 0x02, 0x01};
     * readUnsignedInt reads them back.
     */
    public static byte[] intToValue(int n) {
        int i = n & 0xFFFFFF00;
        // The arithmetic shift leaves the top byte as -128..127; the b3 step adds 256 to negative
        // values so the cast keeps the same bit pattern as n >>> 24.
        i = i >> 24;
        byte b0 = (byte) (n & 0xFF);
        byte b1 = (byte) ((n & 0xFF00) >> 8);
        byte b2 = (byte) ((n & 0xFF0000) >> 16);
        byte b3 = (byte) (i < 0 ? i + 256 : i);
        return new byte[] { b0, b1, b2, b3 };
    }

    /**
     * XORs clearBytes in place with xorValue repeated from its start and returns the same array.
     * Applying it twice with the same key restores the input, which is how memory mode round-trips
     * through encrypt and decrypt. A null on either side leaves clearBytes unchanged.
     */
    public static byte[] obfuscateArray(byte[] clearBytes, byte[] xorValue) {
        int xorIndex = 0;
        int index;
        if (null != xorValue && null != clearBytes) {
            for (index = 0; index < clearBytes.length; index++) {
                if (xorValue.length == xorIndex) {
                    xorIndex = 0;
                }
                clearBytes[index] ^= xorValue[xorIndex];
                xorIndex++;
            }
        }
        return clearBytes;
    }

    // Reads a little-endian unsigned 32-bit value.
    public static long readUnsignedInt(byte[] field, int offset) {
        // Four bytes are needed from offset, so any buffer whose length is at most offset + 3 is
        // rejected before reading.
        if (null == field || field.length <= offset + 3) {
            throw new IllegalArgumentException("field");
        }

        // Returns a long so values at or above 2^31 stay positive, e.g. bytes {0x00, 0x00, 0x00,
        // 0x80} give 2147483648.
        return unsigned(field[offset])
                | (unsigned(field[offset + 1]) << 8)
                | (unsigned(field[offset + 2]) << 16)
                | (unsigned(field[offset + 3]) << 24);
    }

    public <T extends IdscObject> T reEncryptedCopy(SecureBinary clientKey, SecureBinary memoryKey)
            throws InvalidVaultPasswordException, VaultException {
        return null;
    }

    /**
     * Keys HMAC-SHA256 with the slice of idscKey bounded by SHA2_DIGESTLEN and SHA2_DIGESTLEN +
     * HMAC_KEY_SIZE, that is 32 and 55, which lies past the 32-byte AES slice. encrypt puts the
     * 32-byte tag in front and verifyHmacAndStrip checks it.
     */
    public byte[] hmacSha256(SecureBinary idscKey, byte[] bytes)
                throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
            SecureBinary hmacKey = null;
            try {
                // We use hmacKey for calculating HMAC of a byte array.
                hmacKey = idscKey.range(SHA2_DIGESTLEN,SHA2_DIGESTLEN + HMAC_KEY_SIZE);
                byte[] hmacKeyArray = hmacKey.access();

                Mac sha256hmac = Mac.getInstance("HmacSHA256");
                SecretKeySpec secretKey = new SecretKeySpec(hmacKeyArray, "HmacSHA256");
                sha256hmac.init(secretKey);
                return sha256hmac.doFinal(bytes);
            } finally {
                if (null != hmacKey) {
                    // The key slice is disposed on every exit, including when the Mac setup
                    // throws.
                    hmacKey.dispose();
                }
            }
        }

    /**
     * Only a first clear byte equal to 1 gives TRUE, so an empty result or a failed decryption
     * from decryptOrEmpty reads as FALSE. The method returns null only when value itself is null.
     */
    public Boolean decryptBoolean(SecureBinary clientKey,
                                  SecureBinary memoryKey,
                                  byte[] value,
                                  String name)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {

        if (null == value) {
            return null;
        }

        // In memory mode the expected type code is Memory rather than Bool, which matches what
        // encryptBoolean writes under the same memoryKey condition.
        SecureBinary clearValue = decryptOrEmpty(clientKey, memoryKey, value,
                memoryKey != null ? VaultSerializationType.Memory : VaultSerializationType.Bool,
                "/SPS/User" + this.getTableName() + '/' + this.getKey(),
                name);

        try {
            byte[] byteBuffer = clearValue.access();
            return byteBuffer.length > 0 && 1 == byteBuffer[0] ? Boolean.TRUE : Boolean.FALSE;
        } finally {
            clearValue.dispose();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IdscObject)) {
            return false;
        }
        IdscObject that = (IdscObject) other;
        // Objects with a key are compared by key alone. A keyless object with an id matches only
        // another keyless object with the same id. An object with neither matches only itself.
        if (null != mKey) {
            return mKey.equals(that.mKey);
        }
        if (null != mId) {
            return null == that.mKey && mId.equals(that.mId);
        }
        return this == other;
    }

    /**
     * Catches every exception from decrypt, including HMAC, padding, type and checksum failures,
     * and returns an empty SecureString instead. Callers therefore cannot tell a corrupt value
     * from an empty one.
     */
    public SecureBinary decryptOrEmpty(SecureBinary clientKey,
                                              SecureBinary memoryKey,
                                              byte[] value,
                                              VaultSerializationType serType,
                                              String path,
                                              String name)
            throws UnsupportedEncodingException {
        try {
            return decrypt(clientKey, memoryKey, value, serType, path, name, true);
        } catch (Exception exception) {
            return new SecureString("");
        }
    }

    @Column(name = "3")
    public Boolean getFavorite() {
        return IdsafeUtils.booleanOrFalse(mFavorite);
    }

    @Column(name = "0")
    public String getId() {
        return mId;
    }

    public String getKey() {
        return mKey;
    }

    @Column(name = "1")
    public Long getLastUpdate() {
        return mLastUpdate;
    }

    public VaultObjectStatus getStatus() {
        return mStatus;
    }

    public VaultObjectType getType() {
        return mType;
    }

    /**
     * Undoes encrypt in a fixed order: HMAC check and strip, AES-CBC decryption of the bytes after
     * the 16-byte IV, framing checks, type check, checksum recomputation, then the memory-mode
     * XOR. The padding flag must match the one used to encrypt; otherwise leftover pad bytes fail
     * the length check.
     */
    public synchronized SecureBinary decrypt(SecureBinary clientKey,
                                             SecureBinary memoryKey,
                                             byte[] value,
                                             VaultSerializationType serType,
                                             String path,
                                             String name,
                                             boolean padding)
        throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, IllegalArgumentException {

        ElapsedTimer timer = new ElapsedTimer();

        // The null checks on key, path and name come before the null-value return, so a missing
        // one of these throws even when value is null.
        if (null == clientKey || null == path || null == name) {
            throw new IllegalArgumentException();
        }

        SecureBinary fullAesKey = null;
        byte[] memoryModeKey = null;

        if (null == value) {
            return null;
        } else {
            // The tag is checked before any decryption, so an altered or wrongly keyed value fails
            // here with an IllegalStateException.
            value = verifyHmacAndStrip(clientKey, value);
        }

        if (null != memoryKey) {
            memoryModeKey = memoryKey.access();
        }

        try {
            // The first AES_KEY_SIZE bytes of clientKey form the 256-bit AES key; encrypt uses the
            // same slice.
            fullAesKey = clientKey.range(0, AES_KEY_SIZE);

            byte[] fullAesKeyArray = fullAesKey.access();
            byte[] iv = ByteArrays.copyOfRange(value, 0, AES_INIT_VECTOR_SIZE);
            byte[] ciphertext = ByteArrays.copyOfRange(value, AES_INIT_VECTOR_SIZE, value.length);

            SecretKeySpec secretKeySpec = new SecretKeySpec(fullAesKeyArray, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = null;
            if (padding) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } else {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

            byte[] aesDecryptResult = cipher.doFinal(ciphertext);
            // Nine bytes is the fixed header: checksum at 0..3, type code at 4, payload length at
            // 5..8, payload from 9.
            if (aesDecryptResult.length < 9) {
                throw new IllegalStateException(String.format("name length is less than %d", 9));
            }

            // The int cast turns a length of 2^31 or more negative, and the next check rejects it.
            // Example: a one-byte payload gives a 10-byte plaintext with length field 1, so
            // totalLength is 10 and matches.
            int intLength = (int)readUnsignedInt(aesDecryptResult, 5);
            int totalLength = 9 + intLength;

            if (intLength < 0 || totalLength != aesDecryptResult.length) {
                throw new IllegalStateException("Decrypted value's length is zero or not equal to expected size");
            }

            // A null serType skips this check. Otherwise the stored code must equal the caller's,
            // so a value written as DWORD is refused when read as Bool.
            if (null != serType && serType.getCode() != aesDecryptResult[4]) {
                throw new IllegalStateException("Expected type is not equal with decrypted value");
            }

            long checksum = readUnsignedInt(aesDecryptResult, 0);
            long initialCsumValue = 0x4361_7950;

            // recompute checksum
            byte[] pathBytes = path.getBytes("UTF-16LE");
            // Path and name are encoded as UTF-16LE, as in encrypt. Any change to the table name,
            // key or field name makes existing values fail the checksum.
            byte[] nameBytes = name.getBytes("UTF-16LE");

            // Feeds the same five pieces in the same order as encrypt: path, name, the single type
            // byte, the four length bytes, then the payload.
            long calculatedChecksum = calculateChecksum(initialCsumValue, pathBytes, 0, pathBytes.length);

            calculatedChecksum = calculateChecksum(calculatedChecksum, nameBytes, 0, nameBytes.length);

            calculatedChecksum = calculateChecksum(calculatedChecksum, aesDecryptResult, 4, 1);

            calculatedChecksum = calculateChecksum(calculatedChecksum, aesDecryptResult, 5, 4);

            calculatedChecksum = calculateChecksum(calculatedChecksum, aesDecryptResult, 9, intLength);

            if (checksum != calculatedChecksum) {
                throw new IllegalStateException("checksum verification failed");
            }

            // payloadSize equals intLength here, because the length check has already passed.
            int payloadSize = aesDecryptResult.length - 9;
            byte[] clearBytes = ByteArrays.copyOfRange(aesDecryptResult, 9, 9 + payloadSize);

            // apply xor pattern in memory mode.
            if (null != memoryKey) {
                // Undoes the XOR that encrypt applied before checksumming, so the checksum covers
                // the XORed bytes while the caller gets the original ones.
                clearBytes = obfuscateArray(clearBytes, memoryModeKey);
            }

            timer.stop();
            return new SecureBinary(clearBytes);
        } finally {
            if (null != fullAesKey) {
                fullAesKey.dispose();
            }
            if (null != memoryKey) {
                // Only the AES slice created here is disposed; the caller's memoryKey only gets
                // release.
                memoryKey.release();
            }
        }
    }

    @Override
    public int hashCode() {
        // Uses the same order as equals, key then id, so equal objects hash alike; with neither
        // set it falls back to identity hashing, matching the identity case in equals.
        if (null != mKey) {
            return mKey.hashCode();
        }

        if (null != mId) {
            return mId.hashCode();
        }

        return super.hashCode();
    }

    public Long decryptLong(SecureBinary clientKey,
                            SecureBinary memoryKey,
                            byte[] value,
                            String name)
            throws UnsupportedEncodingException,
                NoSuchAlgorithmException, InvalidKeyException,
                IllegalBlockSizeException, NoSuchPaddingException,
                BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
        // A null value returns null; every other input goes through decryptOrEmpty, so a failed
        // decryption reads as an empty value and then as 0L.
        if (null == value) {
            return null;
        }

        SecureBinary clearValue = decryptOrEmpty(
                clientKey,
                memoryKey,
                value,
                memoryKey != null ? VaultSerializationType.Memory : VaultSerializationType.DWORD,
                "/SPS/User" + this.getTableName() + '/' + this.getKey(),
                name);
        try {
            byte[] valueBytes = clearValue.access();
            if (0 == valueBytes.length) {
                return 0L;
            }
            // A 4-byte value reads as an unsigned 32-bit number. Any other non-empty one is read
            // as a low word at 0 plus a high word at 4, e.g. {1,0,0,0,2,0,0,0} gives 1 + (2 << 32)
            // = 8589934593.
            return 4 == valueBytes.length
                    ? readUnsignedInt(valueBytes, 0)
                    : readUnsignedInt(valueBytes, 0) + (readUnsignedInt(valueBytes, 4) << 32);
        } finally {
            clearValue.dispose();
        }
    }

    /**
     * Gives a fresh object a random UUID wrapped in braces as both key and id, stamps lastUpdate
     * with the current time in seconds, and returns this for chaining.
     */
    public IdscObject init() {
        String id = String.format("{%s}", UUID.randomUUID().toString());
        this.setKey(id).setId(id).setLastUpdate(IdsafeUtils.currentTimeSeconds());
        return this;
    }

    /**
     * Wraps the decryptOrEmpty result in a SecureString, so a failure gives an empty string rather
     * than an exception. The method is synchronized on this object, like decrypt.
     */
    public synchronized SecureString decryptString(SecureBinary clientKey,
                                                   SecureBinary memoryKey,
                                                   byte[] value,
                                                   String name)
                throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {

        if (null == value) {
            return null;
        }

        return new SecureString(
                       decryptOrEmpty(
                            clientKey,
                            memoryKey,
                       value,
                            memoryKey != null ? VaultSerializationType.Memory : VaultSerializationType.String,
                            "/SPS/User" + this.getTableName() + '/' + this.getKey(),
                            name));
    }

    /**
     * Encodes the flag as the single byte 1 or 0 under type Bool, or Memory when memoryKey is
     * given. One payload byte makes a 10-byte plaintext, 16 bytes after PKCS5 padding, so the
     * result is 32 tag + 16 IV + 16 = 64 bytes.
     */
    public byte[] encryptBoolean(SecureBinary clientKey,
                                 SecureBinary memoryKey,
                                 Boolean value,
                                 String name)
            throws UnsupportedEncodingException,
                NoSuchAlgorithmException, InvalidKeyException,
                IllegalBlockSizeException, NoSuchPaddingException,
                BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {

        if (null == value) {
            return null;
        }

        SecureBinary binary = null;
        try {
            VaultSerializationType serializationType =
                (memoryKey != null ? VaultSerializationType.Memory : VaultSerializationType.Bool);
            byte[] bytes = new byte[] { (byte) (value ? 1 : 0) };
            binary = new SecureBinary(bytes);
            return encryptBinary(clientKey, memoryKey, binary,
                    serializationType,
                    "/SPS/User" + this.getTableName() + '/' + this.getKey(), name);
        } finally {
            if (null != binary) {
                // The temporary holder for the flag byte is disposed here after encrypt has
                // released it.
                binary.dispose();
            }
        }
    }

    /**
     * Always uses PKCS5 padding; the NoPadding branch of encrypt is reached only by calling
     * encrypt directly.
     */
    public byte[] encryptBinary(SecureBinary clientKey,
                                SecureBinary memoryKey,
                                SecureBinary bytes,
                                VaultSerializationType serType, String path, String name)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return encrypt(clientKey, memoryKey, bytes, serType, path, name, true);
    }

    /**
     * The output is the 32-byte HMAC tag, then the 16-byte IV, then the AES-CBC ciphertext of the
     * framed plaintext. Both bytes and memoryKey get release in the finally block.
     */
    public byte[] encrypt(SecureBinary clientKey,
                          SecureBinary memoryKey,
                          SecureBinary bytes,
                          VaultSerializationType serType,
                          String path,
                          String name,
                          boolean padding)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {

        ElapsedTimer timer = new ElapsedTimer();

        if (null == clientKey || null == path || null == name) {
            throw new IllegalArgumentException();
        }

        SecureBinary fullAesKey = null;
        byte[] fullAesKeyArray = null;
        byte[] memoryModeKey = null;

        // A null payload returns null only after the argument checks, so a null key, path or name
        // still throws.
        if (null == bytes) {
            return null;
        }

        if (null != memoryKey) {
            memoryModeKey = memoryKey.access();
        }

        byte[] clearBytesArray = bytes.access();
        SecureBinary clearBinaryBytes = new SecureBinary(ByteArrays.copyOf(clearBytesArray, clearBytesArray.length));
        // Sized for the nine-byte header plus the payload; the memory-mode XOR keeps the payload
        // length, so the size still fits.
        SecureBinary binaryEntry = new SecureBinary(new byte[clearBytesArray.length + 9]);

        try {
            fullAesKey = clientKey.range(0, AES_KEY_SIZE);
            fullAesKeyArray = fullAesKey.access();

            byte[] iv = new byte[AES_INIT_VECTOR_SIZE];
            // A new random IV on each call makes two encryptions of the same value differ; decrypt
            // reads it back from the 16 bytes after the tag.
            random.nextBytes(iv);

            byte[] byteArray = clearBinaryBytes.access();

            SecretKeySpec secretKeySpec = new SecretKeySpec(fullAesKeyArray, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = null;
            if (padding) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } else {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
            }

            if (null != memoryKey) {
                // In memory mode the payload is XORed with memoryKey before the checksum, so the
                // checksum and the ciphertext both cover the XORed bytes.
                byteArray = obfuscateArray(byteArray, memoryModeKey);
            }

            byte[] pathBytes = path.getBytes("UTF-16LE");
            byte[] nameBytes = name.getBytes("UTF-16LE");
            byte indicatorByte = serType.getCode();

            byte[] xorIndicatorBytes = { indicatorByte };
            int intSize = byteArray.length;
            // The little-endian payload length goes to bytes 5..8, and decrypt compares it with
            // the decrypted size.
            byte[] lengthBytes = intToValue(intSize);

            // calculate checksum
            long initialCsumValue = 0x4361_7950;
            long checksum = calculateChecksum(initialCsumValue, pathBytes, 0, pathBytes.length);
            checksum = calculateChecksum(checksum, nameBytes, 0, nameBytes.length);
            checksum = calculateChecksum(checksum, xorIndicatorBytes, 0, xorIndicatorBytes.length);
            checksum = calculateChecksum(checksum, lengthBytes, 0, lengthBytes.length);
            checksum = calculateChecksum(checksum, byteArray, 0, byteArray.length);
            // Every term XORed in is a 32-bit word, so the checksum fits in 32 bits and the int
            // cast loses nothing; it is stored at bytes 0..3.
            byte[] checksumArray = intToValue((int)checksum);

            byte[] plainTextArray = binaryEntry.access();

            System.arraycopy(checksumArray, 0, plainTextArray, 0, checksumArray.length);
            plainTextArray[checksumArray.length] = indicatorByte;

            System.arraycopy(lengthBytes, 0, plainTextArray, checksumArray.length + xorIndicatorBytes.length,
                    lengthBytes.length);

            System.arraycopy(byteArray, 0, plainTextArray, checksumArray.length + xorIndicatorBytes.length
                    + lengthBytes.length, byteArray.length);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

            // With padding, the ciphertext grows to the next multiple of 16. With NoPadding, 9
            // plus the payload length must already be a multiple of 16, or doFinal throws
            // IllegalBlockSizeException.
            byte[] aesLogicArray = cipher.doFinal(plainTextArray);

            // cipher
            byte[] logicArray = ByteArrays.copyOf(iv, AES_INIT_VECTOR_SIZE + aesLogicArray.length);
            System.arraycopy(aesLogicArray, 0, logicArray, AES_INIT_VECTOR_SIZE, aesLogicArray.length);

            // hmac
            int hmacArraySize = 0;
            // The tag covers IV and ciphertext together, so changing either makes
            // verifyHmacAndStrip fail.
            byte[] hmacValue = hmacSha256(clientKey, logicArray);
            hmacArraySize = hmacValue.length;

            int totalSize = logicArray.length + hmacArraySize;
            byte[] result = ByteArrays.copyOf(hmacValue, totalSize);
            // The tag goes first and the IV plus ciphertext follow it, the layout that
            // verifyHmacAndStrip splits at byte 32.
            System.arraycopy(logicArray, 0, result, hmacArraySize, logicArray.length);
            timer.stop();
            return result;
        } finally {
            if (null != fullAesKey) {
                fullAesKey.dispose();
            }
            clearBinaryBytes.dispose();
            binaryEntry.dispose();
            if (null != memoryKey) {
                memoryKey.release();
            }
            bytes.release();
        }
    }

    /**
     * Encrypts under type String, or Memory when memoryKey is given, using the record path. The
     * SecureString itself is the payload, so encrypt releases it in its finally block.
     */
    public synchronized byte[] encryptSecureString(SecureBinary clientKey,
                                                   SecureBinary memoryKey,
                                                   SecureString value,
                                                   String name)
                throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {

        if (null == value) {
            return null;
        }

        return encryptBinary(clientKey,
                             memoryKey,
                             value,
                             memoryKey != null ? VaultSerializationType.Memory : VaultSerializationType.String,
                             "/SPS/User" + this.getTableName() + '/' + this.getKey(),
                             name);
    }

    public byte[] encryptString(SecureBinary clientKey, SecureBinary memoryKey, SecureString value, String name)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return encryptSecureString(clientKey, memoryKey, value, name);
    }

    public byte[] verifyHmacAndStrip(SecureBinary idscKey, byte[] value)
        throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {

        // Requires more than 48 bytes, the tag plus the IV, so at least one ciphertext byte
        // follows; shorter input fails with an IllegalStateException.
        if (null == value || value.length <= SHA2_DIGESTLEN + AES_INIT_VECTOR_SIZE) {
            throw new IllegalStateException("field size [36]");
        }

        byte[] partToVerify = ByteArrays.copyOfRange(value, 0, SHA2_DIGESTLEN);
        byte[] rest = ByteArrays.copyOfRange(value, SHA2_DIGESTLEN, value.length);
        // Recomputes the tag over everything after the first 32 bytes and, when it matches,
        // returns those bytes starting with the IV.
        if (!Arrays.equals(hmacSha256(idscKey, rest), partToVerify)) {
            throw new IllegalStateException("field: SHA checksum");
        }
        return rest;
    }

    public synchronized <T extends IdscObject> void resolveConflicts(T remote) {

        // Keeps the later of the two timestamps; only mLastUpdate is merged, and both values must
        // be non-null.
        if (mLastUpdate < remote.mLastUpdate) {
            mLastUpdate = remote.mLastUpdate;
        }
    }

    public String getTableName() {
        // Reads @Table from the runtime subclass, so a class without that annotation throws
        // NullPointerException here; the name becomes part of every encryption path.
        return this.getClass().getAnnotation(Table.class).name();
    }

    public IdscObject setFavorite(Boolean favorite) {
        this.mFavorite = IdsafeUtils.booleanOrFalse(favorite);
        return this;
    }

    /**
     * setId and setKey both write id and key together, which keeps them equal for equals and
     * hashCode.
     */
    public IdscObject setId(String id) {
        this.mId = id;
        this.mKey = id;
        return this;
    }

    public IdscObject setKey(String key) {
        this.mKey = key;
        this.mId = key;
        return this;
    }

    public IdscObject setLastUpdate(Long lastUpdate) {
        this.mLastUpdate = lastUpdate;
        return this;
    }

    public void setStatus(VaultObjectStatus status) {
        this.mStatus = status;
    }

    public boolean suppressException() {
        return true;
    }

    @Override
    public int compareTo(IdscObject rhs) {
        // Takes the sign of the long difference instead of casting it to int, which could flip the
        // sign for gaps beyond the int range; e.g. 100 against 40 gives +1.
        long diff = mLastUpdate - rhs.mLastUpdate;
        return diff == 0 ? 0 : (diff > 0 ? +1 : -1);
    }

    /**
     * Leaves key, id and lastUpdate null; init or the setters must run before the encryption paths
     * or compareTo use them.
     */
    public IdscObject() {
        mType = VaultObjectType.NONE;
        mStatus = VaultObjectStatus.NORMAL;
    }

    /**
     * Also stamps lastUpdate with the current time in seconds, so objects built this way can be
     * ordered at once.
     */
    public IdscObject(String key) {
        this.mKey = key;
        this.mId = key;
        this.mLastUpdate = IdsafeUtils.currentTimeSeconds();
        this.mType = VaultObjectType.NONE;
        this.mStatus = VaultObjectStatus.NORMAL;
    }

}
