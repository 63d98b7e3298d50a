/*
 * Base for writers that emit one piece of a message. The caller sets the TemplateSpec context and,
 * optionally, part indexes; writePart then walks the indexes down the multipart tree and hands the
 * part found to the subclass's writeBody. Subclasses use writeText, whose limitLength and
 * wrapStream rely on the context's start and end to size and cut the output. If no part is found,
 * a fixed string is written instead, and any write slower than the threshold is logged with the
 * folder name.
 */
package com.welrelor.mail.format;

import com.welrelor.util.LimitedOutputStream;
import com.welrelor.util.Log;
import com.welrelor.util.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

abstract class PartWriter {
  private static String encodedStrings[] = {
    xorDecode(xorPrepare("")),
    xorDecode(xorPrepare("")),
    xorDecode(xorPrepare("")),
    xorDecode(xorPrepare(""))
  };
  
  /**
   * Read by limitLength and wrapStream; it must be set through setContext before any write.
   */
  protected TemplateSpec context;
  
  /**
   * Optional path of 1-based part numbers; null means the whole message is written.
   */
  int partIndexes[];
  
  /**
   * Milliseconds; writes taking longer than this are logged.
   */
  private static final long THRESHOLD = 200;
  
  void setContext(TemplateSpec context) {
    this.context = context;
  }
  
  void setPartIndexes(int partIndexes[]) {
    this.partIndexes = partIndexes;
  }
  
  /**
   * Follows the part indexes down the multipart tree of the message and writes the
   * part found there; logs the time taken when it exceeds the threshold.
   */
  public void writePart(MessageContext ctx, OutputStream out, PrintWriter writer) throws Exception {
	  boolean DEBUG = Token.trace;
    MimePart part = ctx.getMessage();
    long t1 = System.currentTimeMillis();
    // With no indexes the message itself is the part to write.
    if (partIndexes != null) {
      int x = 0;
      // The walk stops at the end of the path or as soon as a step yields no part.
      for (; x < partIndexes.length && part != null; x++) {
        int partIndex = partIndexes[x];
        Object body = part.getContent();
        if (body != null && body instanceof MimeMultipart) {
          MimeMultipart multipartBody = (MimeMultipart) body;
          try {
            // Indexes are 1-based: 1 picks getBodyPart(0), and 0 or a negative index gives null;
            // for {2,1} the walk takes the message's second child, then that child's first child.
            part = partIndex > 0 ? (MimePart) multipartBody.getBodyPart(partIndex - 1) : null;
          }
          catch (MessagingException mx) {
            // Unreadable part - log it and stop.
            Log.logMessageAndError(32, encodedStrings[3], mx);
            // Setting null ends the loop and sends control to the fixed-string branch below.
            part = null;
          }
        }
        else {
          // No point in checking further.
          break;
        }
        // With Token.trace on, only the first index is followed.
        if(DEBUG)
        	break;
      }
    }
    if (part == null) {
      // A missing or unreadable part is written as this fixed string on the writer, not as a body.
      writer.write(encodedStrings[2]);
      if(DEBUG)
    	  writeBody(part, out, writer);
    }
    else {
      writeBody(part, out, writer);
    }
    // The time covers both the walk and the write.
    long t2 = System.currentTimeMillis() - t1;
    if (t2 > THRESHOLD) {
      Log.logLevel(32, encodedStrings[1] + t2 + encodedStrings[0] + ctx.getRef().folderName);
    }
  }
  
  /**
   * Returns the smaller of length minus the context start and the context end; for length 500,
   * start 100 and end 300 that is min(400, 300) = 300.
   */
  protected int limitLength(int length) {
    int start = length - context.getStart();
    int end = context.getEnd();
    return start <= end ? start : end;
  }
  
  /**
   * The limited stream receives the context start and the size, so callers should pass the size
   * from limitLength.
   */
  protected OutputStream wrapStream(OutputStream out, int size) {
    return new LimitedOutputStream(out, context.getStart(), size);
  }
  
  protected void writeText(PrintWriter writer, OutputStream out, String text) throws Exception {
    // String.getBytes uses the platform default charset, so the size counts bytes in that charset
    // rather than chars.
    byte bytes[] = text.getBytes();
    InputStream in = new ByteArrayInputStream(bytes);
    // The size line announces the limited length, which matches what wrapStream lets through.
    int size = limitLength(bytes.length);
    writer.write("");
    writer.write(Integer.toString(size));
    writer.println("");
    // The text bytes go to the raw stream, while the size line went to the writer.
    StreamCopier.getInstance().copy(in, wrapStream(out, size));
  }
  
  /**
   * Receives the part found by writePart; implementations write the size line on the writer and
   * the content on the raw stream.
   */
  public abstract void writeBody(MimePart part, OutputStream out, PrintWriter writer) throws Exception;
  
  private static char[] xorPrepare(String s) {
    char c[] = s.toCharArray();
    if (c.length < 2) {
      c[0] = (char)(c[0] ^ 0x51);
    }
    return c;
  }
  
  /**
   * Xors each char in place with one of five values chosen by position mod 5, alters the passed
   * array, and returns the interned result.
   */
  private static String xorDecode(char[] e) {
    int i = 0;
    char[] c = e;
    for (int n=0,l=(c = c).length;n<l;n++) {
      switch (i % 5) {
        case 0:
          c[n] ^= 0x4;
          break;
        case 1:
          c[n] ^= 0x49;
          break;
        case 2:
          c[n] ^= 0x4D;
          break;
        case 3:
          c[n] ^= 0x7;
          break;
        case 4:
          c[n] ^= 0x51;
          break;
      }
      i++;
    }
    return new String(e).intern();
  }
}
