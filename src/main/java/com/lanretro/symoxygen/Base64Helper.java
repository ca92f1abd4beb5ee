package com.lanretro.symoxygen;

/**
 * Utility Class for Converting String To/fro From Base64
 */
class Base64Helper {

  private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  /**
   * Indexed by char. Only the 64 alphabet chars get real values, so '=' and any other char below
   * 128 read as 0, and a char at 128 or above throws.
   */
  private static int[] toInt = new int[128];

  static {
    for (int i = 0; i < ALPHABET.length; i++) {
      toInt[ALPHABET[i]] = i;
    }
  }

  /**
   * Translates the specified Base64 string into a byte array.
   */
  public static byte[] decode(String s) {

    // Output is 3 bytes per 4 chars minus padding. For example, 8 chars ending in "==" give 6 - 2
    // = 4 bytes. The input must be padded to a multiple of 4 chars.
    int delta = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
    byte[] buffer = new byte[s.length() * 3 / 4 - delta];
    int mask = 0xFF;
    int index = 0;
    for (int i = 0; i < s.length(); i += 4) {
      int c0 = toInt[s.charAt(i)];
      int c1 = toInt[s.charAt(i + 1)];
      buffer[index++] = (byte) (((c0 << 2) | (c1 >> 4)) & mask);
      // Returning here stops the loop before it reads padding chars once every output byte is
      // filled.
      if(index >= buffer.length) {
        return buffer;
      }
      int c2 = toInt[s.charAt(i + 2)];
      buffer[index++] = (byte) (((c1 << 4) | (c2 >> 2)) & mask);
      if(index >= buffer.length) {
        return buffer;
      }
      int c3 = toInt[s.charAt(i + 3)];
      buffer[index++] = (byte) (((c2 << 6) | c3) & mask);
    }
    return buffer;
  }

  /**
   * Translates the specified byte array into a Base64 string.
   */
  public static String encode(byte[] buf) {

    int size = buf.length;
    // Four chars for each started group of 3 bytes, so 4 bytes give 8 chars.
    char[] ar = new char[((size + 2) / 3) * 4];
    int a = 0;
    int i = 0;
    while (i < size) {
      byte b0 = buf[i++];
      // Missing trailing bytes count as zero. The padding below overwrites the chars they produce.
      byte b1 = (i < size) ? buf[i++] : 0;
      byte b2 = (i < size) ? buf[i++] : 0;

      int mask = 0x3F;
      ar[a++] = ALPHABET[(b0 >> 2) & mask];
      // Masking with 0xFF stops a negative byte from sign-extending into the high bits.
      ar[a++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
      ar[a++] = ALPHABET[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
      ar[a++] = ALPHABET[b2 & mask];
    }
    // One remaining byte needs two padding characters, two remaining bytes need one
    switch (size % 3) {
      case 1:
        ar[--a] = '=';
      // Case 1 falls through on purpose, so it writes two '=' and case 2 writes one.
      case 2:
        ar[--a] = '=';
    }
    return new String(ar);
  }
}
