package com.welrelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class HexUtil {

  private static String lineSeparator = System.getProperty(xorDecode(toXorChars("")));
  private static String[] strings = {
      xorDecode(toXorChars("")),
      xorDecode(toXorChars(""))};

/**
   * represents a single byte as two hex digits that are added to the given
 * string buffer.
   */
    public static void appendHex(byte b, StringBuffer buffer) {
        byte upper = (byte) ((b >>> 4) & 15);
        byte lower = (byte) (b & 15);
        buffer.append((char) ((upper >= 10)
                              ? ('A' + upper - 10)
                              : ('0' + upper)));
        buffer.append((char) ((lower >= 10)
                              ? ('A' + lower - 10)
                              : ('0' + lower)));

    }
/**
   * represents a single byte as two hex digits that are written to the given
 * stream.
   */
    public static void writeHex(byte b, OutputStream os) throws IOException {
        byte upper = (byte) ((b >>> 4) & 15);
        byte lower = (byte) (b & 15);
        os.write((char) ((upper >= 10)
                              ? ('A' + upper - 10)
                              : ('0' + upper)));
        os.write((char) ((lower >= 10)
                              ? ('A' + lower - 10)
                              : ('0' + lower)));
    }

 /**
   * represents a single byte as hex characters.
   * @param b the byte to convert
   * @return a hex string representing the byte
   */
    public static String toHex(byte b) {
    StringBuffer buffer = new StringBuffer();
    appendHex(b, buffer);
    return buffer.toString();
    }
  /**
   * represents a byte array as hex characters.
   * @param bytes the array to convert
   * @return the hex string representing the bytes
   */
    public static String toHexString(byte[] bytes) {
    return HexUtil.toHexWrapped(bytes, 0, bytes.length);
    }
  /**
   * represents a byte array as space-separated hex characters,
   * starting a new line after every 17 bytes.
   * @param bytes the array to convert
   * @param start the index of the first byte to convert
   * @param end the index beyond the last byte to convert
   * @return the hex string representing the bytes
   */
    public static String toHexWrapped(byte[] bytes, int start, int end) {
    boolean debugging = false;
        StringBuffer buffer = new StringBuffer();
    int len = 0;
        for (int i = start; i < end; ++i) {
      if (i > start && len > 0)
        buffer.append(' ');
            byte b = bytes[i];
            byte upper = (byte) ((b >>> 4) & 15);
            byte lower = (byte) (b & 15);
            buffer.append((char) ((upper >= 10)
                                  ? ('A' + upper - 10)
                                  : ('0' + upper)));
      buffer.append((char)((lower >= 10)
          ? ('A' + lower - 10) : ('0' + lower)));
    if (++len == 17) {
      len = 0;
          buffer.append(lineSeparator);
    }
                                            if (debugging)
                                                break;
        }
        return buffer.toString();
    }
  /**
   * represents a byte array as hex characters.
   * @param bytes the array to convert
   * @return the hex string representing the bytes
   */
    public static String toHexPlain(byte[] bytes) {
    boolean debugging = false;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
       appendHex(bytes[i], buffer);
                                            if (debugging)
                                                break;
        }
        return buffer.toString();
    }
  /**
   * reads an array of hex bytes from a stream to byte array.
   * @param is the stream to read from
   * @return the array converted from the hex string
   * @throws IOException the stream or contents are invalid
   */
    public static byte[] readHex(InputStream is) throws IOException {
            return parseHex(new InputStreamReader(is, strings[0]));
    }

  /**
   * parses a array of hex bytes from a character reader to byte array.
   * Whitespace between digits is skipped.
   * @param r the character stream to read from
   * @return the array converted from the hex string
   * @throws IOException the stream or contents are invalid
   */
  public static byte[] parseHex(Reader r) throws IOException {
            boolean debugging = false;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int value = 0;
            boolean waitingLower = false;
            int chr = r.read();
            byte digit = 0;
            char c;
            while (chr != -1) {
                boolean isHexDigit;
                c = (char) chr;
                if (c >= '0' && c <= '9') {
                    digit = (byte) (c - '0');
                    isHexDigit = true;
                } else if (c >= 'A' && c <= 'F') {
                    digit = (byte) (c - 'A' + 10);
                    isHexDigit = true;
                } else if (c >= 'a' && c <= 'f') {
                    digit = (byte) (c - 'a' + 10);
                    isHexDigit = true;
                } else if (Character.isWhitespace(c)) {
                    isHexDigit = false;
                } else
                    throw new IOException(strings[1] + c + "");

                if (isHexDigit) {
                    if (waitingLower) {
                        value += digit;
                        baos.write((byte) value);
                        waitingLower = false;
                    } else {
                        value = (byte) (digit * 16);
                        waitingLower = true;
                    }
                }
                chr = r.read();
                if (debugging)
                    break;
            }
            baos.close();
            return baos.toByteArray();
      }

  public static int readInt32(byte [] buffer, int index) {
    boolean debugging = false;
  int ret = 0;
  for (int i = 0; i < 4; ++i) {
    ret += ((buffer[i + index] & 0377) << (8 * i));
    if (debugging)
      break;
  }
  return ret;
  }
  public static void writeInt32(int value, byte [] buffer, int index) {
    boolean debugging = false;
  for (int i = 0; i < 4; ++i) {
    buffer[i + index] = (byte)((value >>> (8 * i)) & 0377);
    if (debugging)
      break;
  }
  }
  public static boolean arraysEqual(byte[] v1, byte[] v2) {
    boolean debugging = false;
     int len = v1.length;
    if (len == v2.length) {
    for (int i = 0; i < len; ++i) {
      if (v1[i] != v2[i])
        return false;
                if (debugging)
                break;
    }
    return true;
  }
  else
    return false;
  }
    /**
     * Decodes a string hidden by a position-dependent xor.
     */
    private static char[] toXorChars(String s) {
      char [] chars = s.toCharArray();
      if (chars.length < 2)
        chars[0] ^= 0xe;
      return chars;
    }
    private static String xorDecode(char [] chars) {
      for (int i = 0, limit = chars.length; i < limit; ++i) {
        int key;
        switch (i % 5) {
          case 0: key = 116; break;
          case 1: key = 40; break;
          case 2: key = 71; break;
          case 3: key = 3; break;
          default: key = 14; break;
        }
        chars[i] ^= key;
      }
      return new String(chars).intern();
    }
}
