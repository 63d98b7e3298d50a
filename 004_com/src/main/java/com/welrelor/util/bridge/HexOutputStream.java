/*
 * Writes each byte as two uppercase hex characters into a string buffer, so serialized objects can
 * be passed to the page script as text. toHexString returns everything written so far.
 */
package com.welrelor.util.bridge;

import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

class HexOutputStream extends OutputStream {

  StringWriter writer = new StringWriter();
  // -----------------------------------------------------------------------
  public void write(int i) throws IOException {
    int guard = BridgeException.guardFlag;
    // The input arrives as an int: a byte of 0xda comes in as -38, and the shift and mask still
    // give 0xD for the high digit.
    byte b1 = (byte) ((i >>> 4) & 0xf);  // mask out the sign bits
    byte b2 = (byte) (i & 0xf);
    // Values 0 to 9 map to '0' to '9', and 10 to 15 map to 'A' to 'F'. For example, 13 becomes
    // 'D'.
    b1 += b1 < 10 ? ('0') : (('A') - 10);
    b2 += b2 < 10 ? ('0') : (('A') - 10);
    writer.write(b1);
    writer.write(b2);
    if (guard != 0) {
      AbstractLogger.guardCounter++;
    }
  }
  // -----------------------------------------------------------------------
  public void close() throws IOException {
    writer.close();
  }
  // -----------------------------------------------------------------------
  public String toHexString() {
    return writer.toString();
  }
  // -----------------------------------------------------------------------
}
