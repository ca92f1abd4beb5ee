/*
 * Converts between bytes and standard Base64 text using a 64-character table filled when the class
 * loads. decode maps each character back to its table index and rebuilds up to three bytes from
 * every four characters. encodeRange walks a byte range three bytes at a time and pads a one- or
 * two-byte tail with '='.
 */
package com.lanretro.util;

import java.io.ByteArrayOutputStream;

public class Base64 {

	@SuppressWarnings("serial")
	public static class Base64DecodingException extends Exception {};
	
	/**
	 * Index order is A-Z (0-25), a-z (26-51), 0-9 (52-61), then '+' (62) and '/' (63).
	 */
	public static char[] ALPHABET = new char[64];
	static {

		int index = 0;
		//A-Z
		for( char c = 'A'; c <= 'Z'; c = (char) ( (int) c + 1) ) {
			ALPHABET[index] = c;
			index++;
		}

		//a-z
		for( char c = 'a'; c <= 'z'; c = (char)( (int) c + 1) ) {
			ALPHABET[index] = c;
			index++;
		}

		//0-9
		for( char c = '0'; c <= '9'; c = (char) ( (int) c + 1) ) {
			ALPHABET[index] = c;
			index ++;
		}

		//+ and /
		ALPHABET[index] = '+';
		ALPHABET[index + 1] = '/';
	}

	/**
	 * Finds the value by linear search, so each character costs up to 64 comparisons.
	 */
	public static byte decodeChar(char c) throws Base64DecodingException {
		if( c == '=' ) {
			// Padding yields -1 as a marker; decode tests the raw character for '=' rather than
			// this value.
			return -1;
		} else {
			for(int i = 0; i < 64; i++) {
				if(ALPHABET[i] == c)
					return (byte) i;
			}

			throw new Base64DecodingException();
		}
	}

	public static int toUnsigned(byte c) {
		return ( (int) c & 0xFF);
	}

	public static byte[] decode(String s) throws Base64DecodingException {
		// Input must come in whole four-character groups, so a 6-character string throws, while an
		// empty string yields an empty array.
		if( s.length() % 4 != 0 ) {
			throw new Base64DecodingException();
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		for(int i = 0; i < s.length(); i+=4) {
			char c0 = s.charAt(i);
			char c1 = s.charAt(i+1);
			char c2 = s.charAt(i+2);
			char c3 = s.charAt(i+3);

			byte b0 = decodeChar(c0);
			byte b1 = decodeChar(c1);
			byte b2 = decodeChar(c2);

			// For "TQ==", b0=19 and b1=16 give (19<<2)|(16>>4) = 77, the single byte 'M'.
			byte a = (byte) ( (b0 << 2) | ( (b1 & 0x30) >> 4) );		
			baos.write(a);

			if( c2 == '=' ) {
				break;
			} else {

				// The cast to byte drops the bits of b1 that were shifted above the low eight.
				byte b = (byte) ( (b1 << 4) | ( (b2 & 0x3C) >> 2) );
				baos.write(b);

				if( c3 == '=' ) {
					break;
				} else {

					byte b3 = decodeChar(c3);
					byte c = (byte) ( ( (b2 & 0x03) << 6) | b3);
					baos.write(c);
				}
			}
		}

		return baos.toByteArray();
	}

	public static String encode(byte[] b) {
		return encodeRange(b, 0, b.length);
	}

	public static String encodeRange(byte[] b, int start, int len) {
		StringBuffer res = new StringBuffer();
		// i advances inside the body, by 1 after the first byte and by 2 after a full group.
		for(int i = start; i < start+len; ) {
			byte b0 = b[i];

			int i0 = toUnsigned(b0);

			res.append(ALPHABET[i0 >> 2]);

			i++;
			// One trailing byte 77 gives 'T' (77>>2=19), then 'Q' ((77&3)<<4=16), then "==".
			if( i >= start+len ) {
				res.append(ALPHABET[(i0 & 0x3) << 4]);
				res.append("==");
				break;
			}

			int ib = ( (i0 & 0x3) << 4) | ( (toUnsigned(b[i]) & 0xF0) >> 4);
			res.append(ALPHABET[ib]);

			int i2 = i+1;
			if( i2 >= start+len ) {
				byte b2 = (byte) ( (toUnsigned(b[i]) & 0x0F) << 2);
				res.append(ALPHABET[b2]);
				res.append("=");
				break;
			} 

			int ic = ( (toUnsigned(b[i]) & 0x0F) << 2) | ( (toUnsigned(b[i2]) & 0xC0) >> 6);
			res.append(ALPHABET[ic]);

			int ia = ( toUnsigned(b[i2]) & 0x3F );
			res.append(ALPHABET[ia]);

			i += 2;
		}

		return res.toString();
	}

}
