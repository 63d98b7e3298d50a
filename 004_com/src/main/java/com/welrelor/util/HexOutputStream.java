package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * @brief An output stream that writes each byte as two hexadecimal digits.
 */
public class HexOutputStream
    extends
      OutputStream
{

  static private String lineSeparator;

  static {
    lineSeparator = System
        .getProperty(xorToString(toXorChars("")));
  }

  /**
   * @brief The underlying Writer for this stream
   */
  private Writer writer;

  /**
   * @brief Tracks how many bytes are on the current line, so we can wrap them
   */
  private int bytesOnLine;

  /**
   * @brief Creates a new hex output stream that will send its output to the
   *        given basic output stream.
   */
  public HexOutputStream(
      OutputStream out)
  {
    writer = new OutputStreamWriter(out);
  }

  /**
   * @brief Writes one byte as two hexadecimal digits.
   */
  public void write(
      int b)
      throws IOException
  {
    byte bts = (byte) b;
    byte highNib = (byte) ((bts >>> 4) & 0xF);
    byte lowNib = (byte) (bts & 0xF);
    char highHex = (char) ((highNib < 10)
        ? ('0' + highNib)
        : ('A' + (highNib - 10)));
    char lowHex = (char) ((lowNib < 10)
        ? ('0' + lowNib)
        : ('A' + (lowNib - 10)));
    writer.write(highHex);
    writer.write(lowHex);

    // Wrap after 21 bytes; otherwise separate bytes with a space.
    if (++bytesOnLine == 21) {
      bytesOnLine = 0;
      writer.write(lineSeparator);
      flush();
    } else
      writer.write(' ');
  }

  /**
   * @brief Writes the given byte array.
   */
  public void write(
      byte[] b)
      throws IOException
  {
    write(b, 0, b.length);
  }

  /**
   * @brief Writes the specified section of the given byte array.
   */
  public void write(
      byte[] b,
      int off,
      int len)
      throws IOException
  {
    if ((off | len | (b.length - (len + off)) | (off + len)) < 0)
      throw new IndexOutOfBoundsException();
    for (int i = 0; i < len; i++) {
      write(b[off + i]);
    }
  }

  /**
   * @brief Flush the output stream, writing any buffered content to the
   *        underlying writer.
   */
  public void flush()
      throws IOException
  {
    writer.flush();
  }

  /**
   * @brief Flushes and closes the stream.
   */
  public void close()
      throws IOException
  {
    // A failed flush is ignored so the writer still gets closed.
    try {
      flush();
    } catch (IOException e) {
    }
    writer.close();
  }

  private static char[] toXorChars(
      String str)
  {
    final char XOR_KEY = 116;
    char[] chars = str.toCharArray();
    // fix one-character broken array
    if (chars.length < 2)
      chars[0] ^= XOR_KEY;
    return chars;
  }

  private static String xorToString(
      char[] cArr)
  {
    final char[] XOR_KEY = new char[] {
        114, 39, 46, 40, 116
    };
    int count = 0;
    for (int i = 0, limit = cArr.length; i < limit; i++) {
      cArr[i] ^= XOR_KEY[(count++) % XOR_KEY.length];
    }
    return new String(cArr).intern();
  }

}
