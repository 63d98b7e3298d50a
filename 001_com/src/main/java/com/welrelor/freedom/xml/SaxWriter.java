package com.welrelor.freedom.xml;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;

import org.xml.sax.SAXException;

/**
 * Wrapper for a character buffer source and a character writer. Tracks read
 * positions and write offsets. Delegates writes to the DocumentHandler
 */
class SaxWriter extends Writer {
  /**
   * buffer[0, used) holds pending character data, and buffer[position, end) holds unread input.
   * used must stay at or behind position, or appended chars overwrite unread input.
   */
  private final XmlStream stream;
  private final CharBuffer source;
  private boolean raw;
  private boolean flushed;
  private Writer target;
  private char[] buffer;
  private int position;
  private int end;
  private int used;

  /**
   * Lets the scanner step through the read window directly.
   */
  static int nextPosition (SaxWriter w) {
    return w.position++;
  }

  static char[] getBuffer (SaxWriter w) {
    return w.buffer;
  }

  static int getEnd (SaxWriter w) {
    return w.end;
  }

  static int getPosition (SaxWriter w) {
    return w.position;
  }

  SaxWriter (XmlStream ss, CharBuffer s) {
    stream = ss;
    position = end = 0;
    buffer = new char[XmlStream.getBufferSize(stream)];
    used = 0;
    target = this;
    flushed = false;
    raw = false;
    source = s;
  }

  private void flushBuffer () throws IOException {
    if (used != 0) {
      try {
        // When the target is this writer, pending chars go to the handler as characters().
        // Otherwise they go to the redirect target.
        if (target == this) {
          try {
            XmlStream.getHandler(stream).characters(buffer, 0, used);
          } catch (SAXException e) {
            throw new IOException(e.toString());
          }
        } else {
          target.write (buffer, 0, used);
        }
      } finally {
        // used is cleared even when delivery fails, so a failed flush drops the pending chars.
        used = 0;
      }
    }
  }

  /**
   * Return the next character.
   *
   * @return the next character, or -1 on EOF.
   */
  public int read () throws IOException {
    // The buffer is refilled only when the read window is used up.
    if (position == end) {
      if (used != 0) {
        // Chars added by write() are flushed. Chars added by appendChar are kept, and the buffer
        // grows once less than a grow size is free. With a buffer of 1024, grow 256 and used 800,
        // the buffer becomes 1280.
        if (raw) {
          // Flush the buffer.
          flushBuffer ();
        } else if (used >= buffer.length - XmlStream.getGrowSize(stream)) {
          // Expand the buffer...
          char[] new_buffer = new char[buffer.length+
            XmlStream.getGrowSize(stream)];
          System.arraycopy (buffer, 0, new_buffer, 0, used);
          buffer = new_buffer;
        }
      }
      // New input goes after the pending chars, and CharBuffer.length() is the count still
      // remaining.
      int read_length = buffer.length-used;
      int delta = source.length();
      // Returns EOF without flushing pending chars.
      if (delta <= 0) {
        return -1;
      }
      if (delta > read_length) {
        delta = read_length;
      }
      source.get(buffer, used, delta);
      position = used;
      end = used + delta;
    }
    return buffer[position++];
  }

  /**
   * Discard the buffered data.
   */
  public void reset () {
    used = 0;
  }

  /**
   * Return a new String of the buffered characters and clear the buffer.
   *
   * @return the buffered data.
   */
  public String drain () {
    String value = new String(buffer, 0, used);
    used = 0;
    return value;
  }

  /**
   * Restore the writer to the previous target, flushing the current target
   * first if it has not been flushed.
   */
  public void restore () throws IOException {
    try {
      if (!flushed && target != this) {
        target.flush ();
      }
    } finally {
      // The previous target is popped even if the flush fails, so redirect and restore stay
      // paired.
      target = (Writer)XmlStream.getWriterStack(stream).pop();
      raw = false;
      flushed = false;
    }
  }

  /**
   * Get a writer's actual target.
   *
   * @return the Writer to which it is sending data. Normally the SaxWriter
   * itself.
   */
  public Writer getTarget() {
    return target;
  }

  /**
   * Set a writer to redirect data that is written to it to an alternate target.
   * Can be called with either writer = null ( = back to the SaxWriter), or with
   * an arbitrary Writer that is plugged in. The previous target is saved.
   *
   * @param writer The (presumably temporary) writer in case you need one.
   */
  public void redirect (Writer writer) {
    // The stack belongs to the stream, so every redirect needs exactly one restore.
    XmlStream.getWriterStack(stream).push(target);
    target = writer == null ? this : writer;
    raw = false;
    flushed = false;
  }

  public void appendChar (char ch) {
    raw = false;
    // There is no bounds check. Room comes only from the growth in read().
    buffer[used++] = ch;
  }

  public void write (char[] cbuf, int off, int len) throws IOException {
    raw = true;
    System.arraycopy (cbuf, off, buffer, used, len);
    used += len;
  }

  public void write (int c) throws IOException {
    raw = true;
    buffer[used++] = (char)c;
  }

  public void flush () throws IOException {
    try {
      flushBuffer ();
      if (target != this) {
        target.flush ();
      }
    } finally {
      // flushed is set even on failure, so restore will not flush this target again.
      flushed = true;
    }
  }

  public void close() throws IOException {
    // Only flushes, and the target writer is never closed.
    flush ();
  }
}
