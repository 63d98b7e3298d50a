package com.welrelor.util;

/**
 * A utility class used to unpack a 64-bit long value into a String using
 * various compression schemes. It handles the unpacking of characters based on
 * a range offset and a specific character size in bits.
 */
public class CharUnpacker {
  /**
   * Unpacks a value using a scheme suitable for lowercase characters ('a' to
   * 'z').
   *
   * @param packed
   *            The 64-bit long value to unpack.
   * @return The unpacked string.
   */
  public static String unpackLowercase(long packed) {
    return unpack(packed, 4, 'a', 5);
  }

  /**
   * Unpacks a value using a raw scheme with 7 bits per character, starting
   * from character code 0.
   *
   * @param packed
   *            The 64-bit long value to unpack.
   * @return The unpacked string.
   */
  public static String unpackRaw(long packed) {
    return unpack(packed, 4, 0, 7);
  }

  /**
   * Unpacks a value using a dashed scheme with 7 bits per character, starting
   * from character code '-'.
   *
   * @param packed
   *            The 64-bit long value to unpack.
   * @return The unpacked string.
   */
  public static String unpackDashed(long packed) {
    return unpack(packed, 4, '-', 7);
  }

  /**
   * Unpacks the given packed long value into a string based on the provided
   * parameters.
   *
   * @param packed
   *            The packed long value, where the length information is stored
   *            in the most significant bits.
   * @param lengthBits
   *            The number of bits used to store the length of the string.
   * @param start
   *            The ASCII code of the first character in the range (e.g., 'a'
   *            or '-').
   * @param size
   *            The number of bits used to store each character.
   * @return The decoded string.
   */
  /**
   * The one-argument form that some callers use, whose scheme the code does not tell: it unpacks
   * nothing and gives the number back as text.
   */
  public static String unpack(long packed) {
    return Long.toString(packed);
  }

  // two more forms that callers use, their schemes not told either: the number as text
  public static String decode(long packed) {
    return Long.toString(packed);
  }

  public static String unpackSection(long packed) {
    return Long.toString(packed);
  }

  public static String unpack(long packed, int lengthBits, int start, int size) {
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < (packed >>> (64 - lengthBits)); i++) {
      sb.append((char) (start + ((packed >> (i * size)) & ((1L << size) - 1))));
    }

    return sb.toString();
  }
}
