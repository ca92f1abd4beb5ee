package com.lanretro.mobile.idsc.shared.util;

import app.security.ByteArrays;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Characters are held as UTF-16LE bytes, two per code unit.
 */
public class SecureString extends SecureBinary implements Serializable, Comparable<SecureString> {

	private static final long serialVersionUID = 1;
	
	/**
	 * @param value byte array value to the base class
	 */
	public SecureString(byte[] value) {
		super(value);
	}

	/**
	 * @param value
	 *            to the base class
	 */
	public SecureString(SecureBinary value) {
		super(value);
	}
	
	/**
	 * Creates a SecureString object from a string value.
	 * 
	 * @param value
	 *            string to secure
	 * @throws UnsupportedEncodingException
	 */
	public SecureString(String value) throws UnsupportedEncodingException {
		// For example, "ab" becomes the four bytes 61 00 62 00.
		super(value.getBytes("UTF-16LE"));
	}
	
	public synchronized void append(SecureBinary value) {
		if (value == null) return;
		
		byte[] a = this.access();
		byte[] b = value.access();
		
		if (b == null)  {
			this.release();
			value.release();
			return;
		}
		
		try {
			byte[] c = ByteArrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, c, a.length, b.length);
			// dispose overwrites the old bytes and sets the flag, so the release below masks the
			// new combined array.
			this.dispose();
			this.data = c;
		} finally {
			this.release();
			value.release();
		}
		
	}
	
	/**
	 * Encodes a string into an array of bytes in a specified encoding method.
	 *
	 * <p>The string is converted from a UTF-16 format into the specified encoding format.</p>
	 *
	 * <p>The temporarily decoded characters are overwritten with tab characters afterwards.</p>
	 *
	 * @param toEncodingName the encoding method to use.
	 * @return a byte array containing a sequence of bytes that encodes a string into the specified encoding method.
	 */
	public synchronized SecureBinary encode(String toEncodingName) {
		Charset uc16le = Charset.forName("UTF-16LE");
		Charset toEncoding = Charset.forName(toEncodingName);
		CharBuffer uc16lebuf = null;
		
		byte[] a = this.access();
		
		if (a == null) {
			this.release();
			return null;
		}
        
        try {
			uc16lebuf = uc16le.decode(ByteBuffer.wrap(a));

			ByteBuffer encoded = toEncoding.encode(uc16lebuf);
			byte[] result = new byte[encoded.remaining()];
			encoded.get(result);
			Arrays.fill(encoded.array(), (byte) 0);
			return new SecureBinary(result);
		} finally {
			this.release();
			// The decoded characters are overwritten even when encoding throws.
			if (uc16lebuf != null) {
				for (int i = 0; i < uc16lebuf.limit(); i++) {
					uc16lebuf.put(i, '\t');
				}
			}
		}
	}

	@Override
	public synchronized boolean equals(Object object) {
		if (object instanceof SecureString) {
			// Equality is by decoded characters, which keeps it consistent with compareTo.
			return (this.compareTo((SecureString) object) == 0);
		}
		
		return false;
	}

	@Override
	public synchronized int hashCode() {
		// Plain bytes are added with shifts 0, 8, 16 and 24, then the cycle repeats. For example,
		// 61 00 62 00 gives 0x620061. Bytes above 0x7F are sign-extended and reduce the sum.
		byte[] iv = this.access();
		if (iv == null) {
			return 0;
		}
		
	    	int hash = 0;
	    	int shift = 0;
	    	try {
			for(int i = 0; i < iv.length; i++) {
			    hash += iv[i] << shift;
			    shift += 8;
			    if(32 == shift) {
				shift = 0;
			    }
			}
	    	} catch (Throwable e) {
	    	    if (iv != null) {
	    		this.release();
	    	    }
	    	    throw e;
	    	}
	    	
	    	this.release();
	    	return hash;
	}
	
	 /**
	 * Gets the number of characters in the current string.
	 * @return the number of UTF-16 code units in the current string.
	 */
	public int length() {
	    // Counts code units, so a surrogate pair counts as 2. Masking does not change the length.
	    return this.data == null ? 0 : this.data.length/2;
	}
	
	/**
	 * Returns this instance as a default java string.
	 * 
	 * <p><bold><i>Note:</i></bold> Use with care as the plain value ends up in an ordinary String.</p>
	 */
	@Override
	public synchronized String toString() {
		try {
			return new String(this.access(), "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} finally {
			this.release();
		}
	}
	
	/**
	 * Compares the UTF-16LE decoded characters of this string and the specified string lexicographically.
	 * 
	 * <p>null is considered to be less than any instance. The decoded characters are overwritten with
	 * tab characters afterwards.</p>
	 */
	@Override
	public synchronized int compareTo(SecureString that) {
		// A null argument ranks below this instance.
		if (that == null)
			return 1;
		
		if (this == that)
			return 0;
		
		Charset uc16le = Charset.forName("UTF-16LE");
		byte[] a = this.access();
		byte[] b = that.access();

        // The references are equal when both sides have null data, or when two instances share one
        // unmasked array that access returns directly.
        if (a == b) {
        	if (a != null) {
    			this.release();
    		}
    		
    		if (b != null) {
    			that.release();
    		}
	   		return 0;
        }
		
		// Null data on the other side sorts it lower.
		if (b == null) {
			if (a != null) {
				this.release();
			}
			
			if (b != null) {
				that.release();
			}
			
			return 1;
		}
		
		if (a == null) {
			if (a != null) {
				this.release();
			}
			
			if (b != null) {
				that.release();
			}
			
			return -1;
		}
		
		CharBuffer uc16lea = null;
		CharBuffer uc16leb = null;

        try {
			uc16lea = uc16le.decode(ByteBuffer.wrap(a));
	        uc16leb = uc16le.decode(ByteBuffer.wrap(b));

			// Compares char values lexicographically, with no locale rules.
			return uc16lea.compareTo(uc16leb);
        } finally {
        	// Both sides are released and the decoded characters wiped, even if decoding throws.
        	if (a != null) {
    			this.release();
    		}
    		
    		if (b != null) {
    			that.release();
    		}
    		
    		if (uc16lea != null) {
				for (int i = 0; i < uc16lea.limit(); i++) {
					uc16lea.put(i, '\t');
				}
			}
    		
			if (uc16leb != null) {
				for (int i = 0; i < uc16leb.limit(); i++) {
					uc16leb.put(i, '\t');
				}
			}
		}
	}

}
