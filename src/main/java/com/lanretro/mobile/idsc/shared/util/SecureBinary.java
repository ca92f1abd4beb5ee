package com.lanretro.mobile.idsc.shared.util;

import app.security.ByteArrays;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte array held XOR-masked in memory with a random key.
 * 
 * <pre>
 *   SecureBinary binary = new SecureBinary(value);
 * 
 *   // Retrieve the value temporarily
 *   byte[] plainValue = binary.access();
 *   
 *   // Mask the stored data again
 *   binary.release();
 * </pre>
 */
public class SecureBinary implements Serializable {

	/**
	 * Fixed serial ID. Changing it stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 806695165737085816L;

    protected byte[] obfuscationKey;
	protected byte[] data;
    /**
     * True means data holds plain bytes; false means it is masked. Being transient, the flag comes
     * back false after deserialization, so restored data is treated as masked.
     */
    public transient volatile boolean obfuscated = true;
	
    /**
     * Creates a SecureBinary, and populates it with <code>value</code>.
     * 
     * @param value
     *            the value to secure
     */
	public SecureBinary(byte[] value) {
		this.data = value;
		// The key is 128 bytes and repeats over longer data. For example, data byte 130 uses key
		// byte 2.
		this.obfuscationKey = new byte[128];
		SecureRandom rng = new SecureRandom();
		rng.nextBytes(this.obfuscationKey);
		// The caller's array is stored without copying and is masked in place, so the caller's
		// array then holds masked bytes.
		this.release();
	}
	
	/**
	 * Creates a secure binary from another secure binary.
	 * 
	 * @param value secure binary to copy data members.
	 */
	public SecureBinary(SecureBinary value) {
		// The copy shares the same data and key arrays, so masking or disposing one affects the
		// other.
		this.data = value.data;
		this.obfuscationKey = value.obfuscationKey;
		this.obfuscated = value.obfuscated;
	}

	/**
	 * Retrieves the secured value.
	 * 
	 * @return The secured value in plain text.
	 */
	public synchronized byte[] access() {
		if (this.obfuscationKey == null)
			throw new IllegalArgumentException("obfuscationKey");

		if (this.data == null)
			return null;
		
		// While the flag is set the data is stored unmasked
		if (this.obfuscated)
			return this.data;

		// Returns a new unmasked array. The stored data stays masked and the flag is unchanged.
		byte[] plainText = new byte[this.data.length];
		
		int j = 0;
		
		for (int i = 0; i < this.data.length; i++,j++) {
			if (this.obfuscationKey.length == j)
				j = 0;
			
			plainText[i] = (byte)(this.data[i] ^ this.obfuscationKey[j]);
		}
		
		return plainText;
	}
	
	/**
	 * Disposes the secure, internal state of an object.
	 * 
	 * <p>The content is overwritten with 0x13 and the flag is set.</p>
	 */
	public synchronized void dispose() {
		if (this.data == null) return;
		
		for (int i = 0; i < this.data.length; i++) {
			// After this, the flag is true, so access returns the 0x13 bytes as they are.
			this.data[i] = 0x13;
		}
		
		this.obfuscated = true;
	}
	
	/**
	 * Returns a value indicating whether two SecureBinary objects represent the same value.
	 *
	 * <p>Both objects are released after the comparison.</p>
	 * 
	 * @param value secure binary to compare with the content of the current secure binary class.
	 * @return true if the SecureBinary objects are equal; otherwise, false.
	 */
	public boolean equals(SecureBinary value) {
		boolean result;
		
		try {
			// Both sides are released in finally, even when access throws.
			result = Arrays.equals(this.access(), value.access());
		} finally {
			this.release();
			value.release();
		}

		return result;
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return the obfuscationKey
	 */
	public byte[] getObfuscationKey() {
		return obfuscationKey;
	}
	
	/**
	 * Retrieves a part of this instance as a new secure binary.
     * <p>After calling this method, this instance is released.
	 */
	public synchronized SecureBinary range(int startIndex, int length) {
		try {
			// The new instance gets its own random key and masks the copied array in place.
			return new SecureBinary(ByteArrays.copyOfRange(this.access(), startIndex, length));
		} finally {
			this.release();
		}
	}
	
	/**
	 * Masks the data with the obfuscation key when it is currently stored unmasked.
	 */
	public synchronized void release() {
		if (this.obfuscationKey == null)
			throw new IllegalArgumentException("obfuscationKey");

		if (this.data == null)
			return;
		
		// Leave the data as is when already masked
		if (!this.obfuscated)
			return;
		
		int j = 0;
		for (int i = 0; i < this.data.length; i++,j++) {
			if (this.obfuscationKey.length == j)
				j = 0;
			
			this.data[i] = (byte)(this.obfuscationKey[j] ^ this.data[i]);
		}

		// Clearing the flag makes a second release a no-op, so data is never masked twice.
		this.obfuscated = false;
	}	
	
}
