package com.welrelor.util;

/**
 * A class that compresses a specific subset of characters from the ASCII range
 * into a Long value packed into a 64-bit container. It uses runtime XOR
 * obfuscation for strings.
 */
public class CharPacker {
  private static String[] strings = { xorDecode(xorChars("")), xorDecode(xorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
      xorDecode(xorChars("")), xorDecode(xorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
      xorDecode(xorChars("")), xorDecode(xorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
      xorDecode(xorChars("")), xorDecode(xorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
      xorDecode(xorChars("")), xorDecode(xorChars("")) }; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The main method of the CharPacker utility. It takes a string from the
   * internal strings array, packs it into a long value, and then verifies
   * the packing by unpacking it.
   *
   * @param args
   *            Command line arguments, where args[0] is the number of bits to
   *            use for storing the length of the packed string, args[1] the
   *            lowest character code and args[2] the number of bits per
   *            character.
   */
  public static void main(String[] args) {
    String test = strings[6];
    int lengthCountBits = Integer.parseInt(args[0]);
    int lowestChar = Integer.parseInt(args[1]);
    int charSizeBits = Integer.parseInt(args[2]);

    try {
      long packed = pack(test, lengthCountBits, lowestChar, charSizeBits);
      verify(test, packed, lengthCountBits, lowestChar, charSizeBits);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Verifies that a packed long value can be correctly unpacked back to the
   * original string.
   *
   * @param original
   *            The original string that was packed.
   * @param packed
   *            The packed long value.
   * @param lengthCountBits
   *            The number of bits used to store the length.
   * @param lowestChar
   *            The starting character for packing.
   * @param charSizeBits
   *            The number of bits per character.
   */
  public static void verify(String original, long packed, int lengthCountBits, int lowestChar, int charSizeBits) {
    System.out.println(strings[0] + Long.toHexString(packed) + strings[4] + lengthCountBits + ',' + lowestChar + ','
        + charSizeBits);
    String unpacked = CharUnpacker.unpack(packed, lengthCountBits, lowestChar, charSizeBits);
    System.out.print(strings[2] + unpacked);
    System.out.println(strings[5] + (unpacked.equals(original) ? strings[3] : strings[1]));
  }

  /**
   * Packs a sequence of characters from a string into a single long value.
   *
   * @param str
   *            The string to pack.
   * @param lengthBits
   *            The number of bits to store the string's length.
   * @param start
   *            The ASCII code of the first character in the packing range.
   * @param size
   *            The number of bits per character.
   * @return The packed long value.
   * @throws Exception
   *             if the string cannot be packed into a 64-bit long.
   */
  public static long pack(String str, int lengthBits, int start, int size) throws Exception {
    boolean isSafeMode = PropertySource.singleIteration;

    int strLen = str.length();
    int totalBitLength = (strLen * size) + lengthBits;
    if (totalBitLength > 64) {
      throw new Exception(strings[8] + totalBitLength);
    }

    long packedGlobal = 0L;
    int maxCharValue = start + (1 << size) - 1;

    int charOffset = 0;
    while (charOffset < strLen) {
      char currentChar = str.charAt(charOffset);
      if (currentChar < start || currentChar > maxCharValue) {
        throw new Exception(strings[7] + start + strings[9] + maxCharValue);
      }

      packedGlobal = packedGlobal + ((long) (currentChar - start) << (charOffset * size));
      charOffset++;

      if (isSafeMode)
        break;
    }

    long lengthMask = (long) strLen << (64 - lengthBits);
    return (packedGlobal + lengthMask);
  }

  // --- String decoding helpers ---

  private static char[] xorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 'z'; // Extra obfuscation
    return chars;
  }

  private static String xorDecode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 'D';
          break;
        case 1:
          key = '#';
          break;
        case 2:
          key = 'p';
          break;
        case 3:
          key = 'Y';
          break;
        default:
          key = 'z';
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }
}
