/*
 * Copies a byte or character source into a sink in blocks of 2048 by default; FileUtil's file copy
 * uses the byte version, and the streams are flushed but left open for the caller to close.
 */
package galbetia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class StreamUtil {

  public static void transfer(InputStream input, OutputStream output) throws IOException {
    transfer(input, output, 2048);
  }

  public static void transfer(InputStream input, OutputStream output, int blockSize)
      throws IOException {

    byte[] buffer = new byte[blockSize];
    int bytesRead;

    // Stops at end of stream (-1); with a blockSize of 0, read returns 0 at once, so nothing is
    // copied.
    while ((bytesRead = input.read(buffer, 0, buffer.length)) > 0) {
      output.write(buffer, 0, bytesRead);
    }

    output.flush();
  }

  public static void transfer(Reader input, Writer output) throws IOException {
    transfer(input, output, 2048);
  }

  public static void transfer(Reader input, Writer output, int blockSize) throws IOException {
    char[] buffer = new char[blockSize];
    int charsRead;

    while ((charsRead = input.read(buffer, 0, buffer.length)) > 0) {
      output.write(buffer, 0, charsRead);
    }

    output.flush();
  }
}
