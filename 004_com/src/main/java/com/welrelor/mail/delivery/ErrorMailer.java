/*
 * Builds a report about a stored message and queues it back to that message's sender. sendReport
 * writes the error text, the affected recipients and the start of the original raw message into a
 * plain-text body. It wraps the body in a MimeMessage addressed to the original sender, serializes
 * it, hands the bytes to the shared file store and then wakes the scan queue. Text fragments for
 * the report and the log lines come from a static string table that the two XOR helpers build when
 * the class loads.
 */
package com.welrelor.mail.delivery;

import com.welrelor.io.support.MailAddress;
import com.welrelor.io.support.MessageHeader;
import com.welrelor.io.support.StoredMessage;
import com.welrelor.util.SharedCounters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;

class ErrorMailer {

  /**
   * Built once when the class initializes; callers pick entries by position, so reordering them
   * changes which fragment lands where in the report and log text.
   */
  private static String[] strings = {
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  };

  /**
   * Session.getDefaultInstance shares one session across the JVM, so the properties seen on the
   * first call are the ones kept; debug output is switched off on every call.
   */
  static Session createSession() {
    Session sess = Session.getDefaultInstance(System.getProperties(), null);
    sess.setDebug(false);
    return sess;
  }

  static void sendReport(StoredMessage sm, String errMsgIn, Collection trueRecipients) {
  	boolean debug = MailContext.debugFlag;
    ByteArrayOutputStream baos = null;
    InputStream reportFileReader = null;

    MessageHeader mh = sm.getHeader();
    MailAddress sender = mh.getSender();
    MailContext cx = MailContext.getInstance();

    // Without a sender there is nobody to notify, so nothing is stored and the scan queue is not
    // woken.
    if (sender == null) {
      return;
    }

    StringWriter errMsgWriter = new StringWriter();
    PrintWriter errMsgTestPw = new PrintWriter(errMsgWriter, true);
    String replyFrom = strings[12] + cx.mailHost.getApplicationName() + strings[10] + cx.hostName;
    errMsgTestPw.println(replyFrom); 
    errMsgTestPw.println(errMsgIn);
    errMsgTestPw.println();
    errMsgTestPw.println(strings[7]);
    Iterator recipients = trueRecipients.iterator();
    while (recipients.hasNext()) {
      errMsgTestPw.println(recipients.next());
      if (debug) break;
    }
    errMsgTestPw.println();
    errMsgTestPw.println(strings[5]);
    StringBuffer headerBuf = new StringBuffer();
    headerBuf.append(strings[14]);
    headerBuf.append(strings[13] + cx.hostName + strings[0] + mh.getSubject());
    headerBuf.append(strings[11] + sender.toString() + strings[1]);
    headerBuf.append(strings[4] + new MailDateFormat().format(new Date()));
    headerBuf.toString();
    try {
      char[] errMsgBuf = new char[2048];
      reportFileReader = sm.openRawStream();
      InputStreamReader preSourceReader = new InputStreamReader(reportFileReader);
      // A single read fills at most 2048 characters, possibly fewer, so only the beginning of the
      // original message is quoted; both readers are closed at once because the raw stream is not
      // needed afterwards.
      int actualRead = preSourceReader.read(errMsgBuf);
      preSourceReader.close();
      reportFileReader.close();

      errMsgTestPw.write(errMsgBuf, 0, actualRead);

      MimeMessage errMessage = new MimeMessage(createSession());
      errMessage.setFrom(new InternetAddress(strings[2] + cx.getDefaultDomain()));
      errMessage.addRecipient(MimeMessage.RecipientType.TO, mh.getSender().toInternetAddress());
      errMessage.setSentDate(new Date());
      errMessage.addHeaderLine(strings[3]);
      errMessage.setText(errMsgWriter.getBuffer().toString());
      errMessage.setSubject(strings[8]);
      baos = new ByteArrayOutputStream();
      // The file store receives the full serialized message, headers included, under a new header
      // built from the host id and a one-element list holding the original sender.
      errMessage.writeTo(baos);
      byte[] errMessageBytes = baos.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(errMessageBytes);
      ArrayList singleton = new ArrayList(1);
      singleton.add(mh.getSender());
      MessageHeader errmh = new MessageHeader(cx.mailHost.getId(), null, singleton);
      cx.fileStore.storeStream(3, errmh, bais);
      SharedCounters.getInstance().logMessage(151, strings[15] +
        errmh.getSubject() + strings[6] + mh.getSubject());
    } catch (Throwable e) {
      // Failures are logged but not rethrown, so the caller carries on and the queue is still
      // woken below.
      SharedCounters.getInstance().logToTwoLevels(151, 0, strings[9]);
      SharedCounters.getInstance().logExceptionToTwoLevels(151, 0, e);
    }
    
    // Closes the raw stream again for the case where an exception skipped the close inside the
    // try.
    if (reportFileReader != null) {
      try {
        reportFileReader.close();      
      } catch (IOException e) {
        e.printStackTrace();
      }
      reportFileReader = null;
    }

    cx.scanQueue.wakeUp();
  }
  
  /**
   * Inputs shorter than two characters have their first character XORed with a fixed mask before
   * decoding; longer inputs pass through unchanged.
   */
  private static char[] xorChars(String cpuArchitecture) {
  	char[] chars = cpuArchitecture.toCharArray();
  	if (chars.length < 2) {
  		chars[0] ^= 0x30;
  	}
  	return chars;
  }
  
  /**
   * XORs each character with one of five fixed values chosen by its index modulo 5 and interns the
   * result.
   */
  private static String xorDecode(char[] chars) {
  	for (int a = 0, b = chars.length; a < b; a++) {
  		chars[a] = (char)(
  			chars[a] ^
  			(char)(
  				a % 5 == 0 ?
  					0x0c :
  					a % 5 == 1 ?
  						0x6f :
  						a % 5 == 2 ?
  							0x2d :
  							a % 5 == 3 ?
  								0x04 :
  								0x30
  			)
  		);
  	}
  	return new String(chars).intern();
  }
}
