package com.welrelor.freedom.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xml.sax.SAXException;

/**
 * Wrapper for a character reader and a character writer. Tracks read
 * positions and write offsets. Delegates writes to the DocumentHandler
 */
class ReaderSaxWriter extends Writer {
  /**
   * Works like SaxWriter, but pulls input from a Reader rather than a CharBuffer.
   */
  private final XmlReaderStream stream;

  private final Reader source;

  private boolean raw;
  private boolean flushed;
  private Writer target;
  private char[] buffer;
  private int position;
  private int end;
  private int used;

  static int nextPosition (ReaderSaxWriter w) {
    return w.position++;
  }

  static char[] getBuffer (ReaderSaxWriter w) {
    return w.buffer;
  }

  static int getEnd (ReaderSaxWriter w) {
    return w.end;
  }

  static int getPosition (ReaderSaxWriter w) {
    return w.position;
  }

  ReaderSaxWriter (XmlReaderStream ss, Reader s) {
    stream = ss;
    position = end = 0;
    buffer = new char[XmlReaderStream.getBufferSize(stream)];
    used = 0;
    target = this;
    flushed = false;
    raw = false;
    source = s;
  }

  private void flushBuffer () throws IOException {
    if (used != 0) {
      try {
        if (target == this) {
          try {
            // Pending chars go to the handler only while no redirect is in place.
            XmlReaderStream.getHandler(stream).characters(buffer, 0, used);
          } catch (SAXException e) {
            throw new IOException(e.toString());
          }
        } else {
          target.write (buffer, 0, used);
        }
      } finally {
        // Cleared even on failure, so a failed flush drops the pending chars.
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
    if (position == end) {
      if (used != 0) {
        // Data from write() is flushed, while appendChar data is kept and grows the buffer by the
        // grow size.
        if (raw) {
          // Flush the buffer.
          flushBuffer ();
        } else if (used >= buffer.length - XmlReaderStream.getGrowSize(stream)) {
          // Expand the buffer...
          char[] new_buffer = new char[buffer.length+
            XmlReaderStream.getGrowSize(stream)];
          System.arraycopy (buffer, 0, new_buffer, 0, used);
          buffer = new_buffer;
        }
      }
      // Blocks until at least one char or EOF. The free space is never zero here, because a full
      // buffer has already grown.
      int count = source.read(buffer, used, buffer.length-used);
      // Returns EOF without flushing pending chars.
      if (count == -1) {
        return -1;
      }
      // The read window starts right after the pending chars.
      position = used;
      end = used + count;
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
      // Popped even if the flush fails, keeping redirect and restore paired.
      target = (Writer)XmlReaderStream.getWriterStack(stream).pop();
      raw = false;
      flushed = false;
    }
  }

  /**
   * Get a writer's actual target.
   *
   * @return the Writer to which it is sending data. Normally the
   * ReaderSaxWriter itself.
   */
  public Writer getTarget() {
    return target;
  }

  /**
   * Set a writer to redirect data that is written to it to an alternate target.
   * Can be called with either writer = null ( = back to the ReaderSaxWriter),
   * or with an arbitrary Writer that is plugged in. The previous target is
   * saved.
   *
   * @param writer The (presumably temporary) writer in case you need one.
   */
  public void redirect (Writer writer) {
    // The stack belongs to the stream, so every redirect needs exactly one restore.
    XmlReaderStream.getWriterStack(stream).push(target);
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
      // Set even on failure, so restore will not flush this target again.
      flushed = true;
    }
  }

  public void close() throws IOException {
    flush ();
  }
}
