/*
 * Stores text as UTF-16LE bytes in the masked holder it extends. Each method unmasks with
 * access(), works on the plain bytes, then re-masks with release() in a finally block. Decoded
 * CharBuffers are overwritten with tab characters once used.
 */
package com.lanretro.idsc.data.type;

import app.security.ByteArrays;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class SecureString extends SecureBinary implements Serializable, Comparable<SecureString> {

	private static final long serialVersionUID = -2602507788947516213L;
	
	public SecureString(SecureBinary binary) {
		super(binary);
	}

	/**
	 * Joins the target's bytes after this object's bytes. A null target, or one with no data,
	 * leaves this object unchanged.
	 */
	public synchronized void append(SecureBinary target) {
		if (target == null) {
			return;
		}
		final byte[] sourceBrrow = access();
		final byte[] targetBrrow = target.access();
		if (targetBrrow == null) {
			release();
			target.release();
			return;
		}
		try {
			// For example, 6 bytes here plus 4 from the target gives a 10-byte array, with the
			// target's bytes starting at index 6.
			byte[] destBrrow = ByteArrays.copyOf(sourceBrrow, sourceBrrow.length + targetBrrow.length);
			System.arraycopy(targetBrrow, 0, destBrrow, sourceBrrow.length, targetBrrow.length);
			// dispose() overwrites the old bytes and sets the unmasked flag, so the release() in
			// finally masks the new array instead of skipping it.
			dispose();
            this.data = destBrrow;
		} finally {
			release();
			target.release();
		}
	}
	
	/**
	 * Uses two bytes per UTF-16 unit, so "ab" is stored as 4 bytes.
	 */
	public SecureString(String text) throws UnsupportedEncodingException {
		super(text.getBytes("UTF-16LE"));
	}

	public SecureString(byte[] data) {
		super(data);
	}
	
	/**
	 * A null other ranks below this object (result 1), and null data ranks below non-null data.
	 * Otherwise the decoded texts are compared char by char.
	 */
	public synchronized int compareTo(SecureString other) {
		if (other == null) {
			return 1;
		}
		if (this == other) {
			return 0;
		}
		Charset charset = Charset.forName("UTF-16LE");
        final byte[] data1 = access();
        final byte[] data2 = other.access();
		if (data1 == data2) {
			if (data1 != null) {
				release();
			}
			if (data2 != null) {
				other.release();
			}
			return 0;
		}
		if (data2 == null) {
			if (data1 != null) {
				release();
			}
			if (data2 != null) {
				other.release();
			}
			return 1;
		}
		if (data1 == null) {
			if (data1 != null) {
				release();
			}
			if (data2 != null) {
				other.release();
			}
			return -1;
		}
		CharBuffer bfr1 = null;
		CharBuffer bfr2 = null;
		try {
			bfr1 = charset.decode(ByteBuffer.wrap(data1));
			bfr2 = charset.decode(ByteBuffer.wrap(data2));
			return bfr1.compareTo(bfr2);
		} finally {
			if (data1 != null) {
				release();
			}
			if (data2 != null) {
				other.release();
			}
			if (bfr1 != null) {
				for (int i = 0; i < bfr1.limit(); i++) {
					bfr1.put(i, (char) 0x9);
				}
			}
			if (bfr2 != null) {
				for (int i = 0; i < bfr2.limit(); i++) {
					bfr2.put(i, (char) 0x9);
				}
			}
		}
	}
	
	/**
	 * Re-encodes the text into the named charset as a new holder with its own key. Returns null
	 * when there is no data; for example, "hi" in UTF-8 gives 2 bytes.
	 */
	public synchronized SecureBinary encode(String encoding) {
		Charset utf_16le = Charset.forName("UTF-16LE");
		Charset charset = Charset.forName(encoding);
		final byte[] captured = access();
		if (captured == null) {
			release();
			return null;
		}
		CharBuffer bfr = null;
		try {
			bfr = utf_16le.decode(ByteBuffer.wrap(captured));
			ByteBuffer out = charset.encode(bfr);
			// The encoder's backing array can be longer than its limit, so only limit bytes are
			// kept and the whole backing array is zeroed.
			byte[] encoded = ByteArrays.copyOf(out.array(), out.limit());
			Arrays.fill(out.array(), (byte) 0);
			return new SecureBinary(encoded);
		} finally {
			release();
			if (bfr != null) {
				for (int i = 0; i < bfr.limit(); i++) {
					bfr.put(i, (char) 0x9);
				}
			}
		}		
	}

	@Override
	public synchronized boolean equals(Object o) {
		if (o instanceof SecureString) {
			SecureString other = (SecureString) o;
			return this.compareTo(other) == 0 ? true : false;
		}
		return false;
	}

	@Override
	public synchronized int hashCode() {
		final byte[] captured = access();
		try {
			if (captured == null) {
				return 0;
			}
			int result = 0;
			for (int i = 0, count = 0; i < captured.length; i++) {
				result += captured[i] << count;
				count += 8;
				if (32 == count) {
					count = 0;
				}
			}
			return result;
		} finally {
			if (captured != null) {
				release();
			}
		}
	}


	/**
	 * Reads the array without unmasking, since masking keeps its length. A 10-byte array gives 5,
	 * and an odd trailing byte is dropped.
	 */
	public int length() {
		if (this.data == null) {
			return 0;
		}
		return this.data.length / 2;
	}

	@Override
	public synchronized String toString() {
		try {
			return new String(access(), "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} finally {
			release();
		}
	}

}
