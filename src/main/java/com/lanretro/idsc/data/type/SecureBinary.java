/*
 * Keeps a byte array masked in memory by XOR with a random 128-byte key, repeated cyclically over
 * the array. access() yields the plain bytes and release() masks the array in place. The
 * unscrambled flag records which state data is in. Callers pair each access() with a release(),
 * usually in a finally block.
 */
package com.lanretro.idsc.data.type;

import app.security.ByteArrays;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class SecureBinary implements Serializable {

	private static final long serialVersionUID = 806695165737085816L;

    protected byte[] data;
    protected byte[] obfuscationKey;
    /**
     * Being transient, the flag is false after deserialization, so restored data is treated as
     * masked.
     */
    public transient volatile boolean unscrambled = true;

    /**
     * release() masks the passed array itself, so the caller's array is altered.
     */
    public SecureBinary(byte[] data) {
		this.data = data;
        obfuscationKey = new byte[128];
        SecureRandom random = new SecureRandom();
        random.nextBytes(obfuscationKey);
		release();
    }
	
	/**
	 * Shares the source's data and key arrays rather than copying them, so a change made through
	 * either object shows in both.
	 */
	public SecureBinary(SecureBinary source) {
		this.data = source.data;
		this.obfuscationKey = source.obfuscationKey;
        this.unscrambled = source.unscrambled;

	}
	
	public synchronized byte[] access() {
        if (this.obfuscationKey == null) {
			throw new IllegalArgumentException("obfuscationKey");
		}
        if (this.data == null) {
			return null;
		}
		if (this.unscrambled) {
			return this.data;
		}
		// When masked, builds a fresh plain copy in which byte i is XORed with key[i mod 128]; for
		// example, byte 130 uses key[2]. The stored array stays masked.
		byte[] brrow = new byte[data.length];
		for (int i = 0, j = 0; i < data.length; i++,j++) {
			if (this.obfuscationKey.length == j) {
				j = 0;
            }
			brrow[i] = (byte) (this.data[i] ^ this.obfuscationKey[j]);
		}
		return brrow;
	}

    /**
     * Sets the flag to unmasked, so the next release() masks the filler bytes instead of returning
     * early.
     */
    public synchronized void dispose() {
        if (this.data == null) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            this.data[i] = 0x13;
        }
        this.unscrambled = true;
    }

	public boolean equals(SecureBinary binary) {
		try {
			return Arrays.equals(access(), binary.access());
		} finally {
			release();
			binary.release();
		}
	}
	public byte[] getData() {
		return data;
	}
	public byte[] getObfuscationKey() {
		return obfuscationKey;
	}

	public synchronized SecureBinary range(int from, int to) {
		try {
			return new SecureBinary(ByteArrays.copyOfRange(access(), from, to));
		} finally {
			release();
		}
	}
	
	public synchronized void release() {
        if (this.obfuscationKey == null) {
			throw new IllegalArgumentException("obfuscationKey");
		}
        if (this.data == null) {
			return;
		}
		// XOR undoes itself, so this guard keeps a second release() from unmasking the data again.
		if (!this.unscrambled) {
			return;
		}
		for (int i = 0, j = 0; i < data.length; i++,j++) {
			if (this.obfuscationKey.length == j) {
				j = 0;
            }
			byte tmp = this.data[i];
			this.data[i] = (byte) (tmp ^ this.obfuscationKey[j]);
		}
        this.unscrambled = false;
	}

}
