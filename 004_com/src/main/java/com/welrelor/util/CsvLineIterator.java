package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the fields of a CSV stream, one string at a time. Each line
 * end is returned as a separate "\n" element.
 */
public class CsvLineIterator
    implements
      Iterator
{

  /**
   * The source of the CSV text.
   */
  private Reader reader;

  /**
   * The pending value we'll return to the user when next() is called.
   */
  private String pendingLine;

  /**
   * Whether or not we have a pending newline
   */
  private boolean pendingNewline;

  /**
   * Initialize the iterator
   *
   * @param in The input stream to read the CSV text from.
   */
  public CsvLineIterator(
      InputStream in)
      throws IOException
  {
    reader = IOUtils.openReaderSkippingBom(in);
    advance();
  }

  public boolean hasNext() {
    return pendingLine != null;
  }

  public Object next() {
    if (pendingLine == null) {
      throw new NoSuchElementException();
    }
    else {
      String thisLine = pendingLine;
      advance();
      return thisLine;
    }
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * Move to the next value.
   *
   * @exception WrappedThrowable Wraps any exception thrown while reading.
   */
  private void advance() {
    try {
      pendingLine = readField();
    }
    catch (Exception e) {
      throw new WrappedThrowable(e);
    }
  }

  /**
   * Read the next field, with surrounding quotes removed. Commas and newlines
   * inside quotes belong to the field.
   *
   * @return the field, "\n" after a field that ended a line, or null at the
   *     end of the input.
   * @exception IOException If the underlying stream throws an IOException,
   *     this is passed back.
   */
  private String readField()
      throws Exception
  {
    if (pendingNewline) {
      pendingNewline = false;
      return "\n";
    }

    StringBuffer sb = new StringBuffer();
    boolean quoteEaten = false;
    while (true) {
      int i = reader.read();
      if ((char) i == '\r') {
        i = reader.read();
      }

      if (i == -1) {
        if (sb.length() == 0) {
          return null;
        }
        else {
          return sb.toString();
        }
      }

      char c = (char) i;
      if (c == '"') {
        quoteEaten = !quoteEaten;
      }

      if ((c == ',' || c == '\n') && !quoteEaten) {
        if (sb.length() > 0 && sb.charAt(0) == '"') {
          sb.deleteCharAt(0);
        }

        int length = sb.length();
        if (length > 0 && sb.charAt(length - 1) == '"') {
          sb.deleteCharAt(length - 1);
        }

        // If the last field ended with a newline, go on ahead
        // and take care of it.
        if (c == '\n') {
          pendingNewline = true;
        }
        return sb.toString();
      }
      sb.append(c);
    }
  }

}
