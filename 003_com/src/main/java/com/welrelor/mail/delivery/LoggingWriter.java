/*
 * Wraps the client connection's writer so that every line sent to the client is also written to
 * the log at level 150, prefixed by logPrefix. Text written with separate print calls collects in
 * buffer. The next println logs that text together with its own argument as one entry, then
 * empties the buffer. The inPrintln flag stops the println argument from also being buffered in
 * case the parent println writes it through print.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.delivery.io.CrlfPrintWriter;
import com.welrelor.util.Log;

import java.io.OutputStream;

/**
 * SmtpSession creates one of these in initStreams only when log level 150 is enabled, passing
 * itself as session.
 */
class LoggingWriter extends CrlfPrintWriter {
   /**
    * Holds text from print calls made since the last println, so that a reply built in pieces is
    * logged as one line.
    */
   private StringBuffer buffer = new StringBuffer();
   /**
    * True only while super.println runs, so that any print call it makes is not added to buffer on
    * top of the argument println logs itself.
    */
   private boolean inPrintln;
   final SmtpSession session;
   /**
    * Set once by the static initializer and put in front of every logged line.
    */
   private static String logPrefix;

   LoggingWriter(SmtpSession session, OutputStream stream, boolean option) {
      super(stream, option);
      this.session = session;
   }

   @Override
   public void println(String x) {
      // The flag is set before and cleared after the parent call, so only output made by the
      // parent println is kept out of the buffer.
      this.inPrintln = true;
      super.println(x);
      this.inPrintln = false;
      // Logs after the line has been written, so the log entry follows what was actually sent,
      // including any earlier print fragments.
      Log.logLevel(150, logPrefix + this.buffer.toString() + x);
      // Clearing here makes each println close one log entry; the next reply starts with an empty
      // buffer.
      this.buffer.setLength(0);
   }

   @Override
   public void print(String x) {
      // Output always goes to the stream; only buffering depends on whether this call comes from
      // inside println.
      super.print(x);
      if (!this.inPrintln) {
         this.buffer.append(x);
      }

   }

   private static char[] decodeChars(String a) {
      char[] b;
      if ((b = a.toCharArray()).length < 2) {
         b[0] = (char)(b[0] ^ 36);
      }

      return b;
   }

   /**
    * XORs each char in place with one of five fixed keys chosen by its position modulo 5, so
    * positions 0 and 5 share a key, then returns the interned string.
    */
   private static String decodeString(char[] chars) {
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         char chr = chars[i];
         int rnd;
         switch(i % 5) {
         case 0:
            rnd = 113;
            break;
         case 1:
            rnd = 110;
            break;
         case 2:
            rnd = 83;
            break;
         case 3:
            rnd = 8;
            break;
         default:
            rnd = 36;
         }

         chars[i] = (char)(chr ^ rnd);
      }

      return (new String(chars)).intern();
   }

   static {
      logPrefix = decodeString(decodeChars(""));
   }
}
