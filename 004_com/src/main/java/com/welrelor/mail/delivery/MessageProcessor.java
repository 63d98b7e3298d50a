/*
 * Takes one queued message file, scans it and re-queues it as one or more delivery entries. The
 * constructor does the whole job: it reads the entry, runs scanMessage when virus scanning is on,
 * lets the mail host filter recipients, and stores a copy of the raw message for each recipient
 * group. On rejection or failure it moves the file aside instead, and in every case it deletes the
 * source file afterwards if it still exists. scanMessage sets the skipped flag, and the
 * constructor reads that flag to bypass recipient filtering.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.FileSegment;
import com.welrelor.mail.MailUtil;
import com.welrelor.mail.SmimeMessageParser;
import com.welrelor.io.support.MailAddress;
import com.welrelor.io.support.MessageHeader;
import com.welrelor.io.support.StoredMessage;
import com.welrelor.util.Checksum;
import com.welrelor.util.DirectiveFilter;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.Part;
import javax.mail.internet.MimeMessage;

class MessageProcessor {
  private StoredMessage queuedMessage;
  private MessageHeader envelope;
  private MailContext cx;
  /**
   * Set by scanMessage when a message is exempt from scanning; the constructor then skips
   * recipient filtering as well.
   */
  private boolean skipped;
  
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
  	xorDecode(xorChars("")),
  	xorDecode(xorChars("")),
  };
    
  /**
   * Failures inside the try block never escape: they are logged and the file is moved with code
   * 10. Rejections by the scan or by the recipient filter move it with code 11 instead.
   */
  MessageProcessor(ConfigFileSource mailDrop) throws Exception {     
    boolean debug = MailContext.debugFlag;
    File file = mailDrop.getFile();
    cx = MailContext.getInstance();
    CacheStorage cs = cx.fileStore;

    try {
      queuedMessage = cs.readEntry(file);
      envelope = queuedMessage.getHeader();
      if (cx.mailHost.useVirusScan()) {
        String error = scanMessage();
        // A scan rejection notifies the sender, moves the file and returns early; the finally
        // block below still runs.
        if (error != null) {
          // Reports go out before the recipient loop rewrites the envelope, so they list the
          // original recipients.
          sendReport(error);
          File deadDir = cx.fileStore.moveFile(file, 11);
          SharedCounters.getInstance().logMessage(3,
            strings[3] + queuedMessage.getHeader().getSubject() + strings[2] + queuedMessage.getHeader().getCategory() +
            strings[0] + queuedMessage.getHeader().getSender() +
            strings[8] + deadDir.getAbsolutePath() +
            strings[9] +
            error);
          return;
        }
      }
      SharedCounters.getInstance().logMessage(152, strings[5] + envelope.getSubject());

      Collection trueRecipients = envelope.getRecipients();
      // filter recipients
      if (!skipped && envelope.getSender() != null) {
        String fromDomain = envelope.getSender().getDomain();
        String msg = cx.mailHost.filterAddresses(false, trueRecipients, fromDomain);
        if (msg != null) {
          msg = strings[6] + msg;
          sendReport(msg);
          File nuDir = cx.fileStore.moveFile(file, 11);
          SharedCounters.getInstance().logMessage(3,
            strings[3] + queuedMessage.getHeader().getSubject() + strings[2] + queuedMessage.getHeader().getCategory() +
            strings[0] + queuedMessage.getHeader().getSender() +
            strings[8] + nuDir.getAbsolutePath() +
            strings[9] +
            msg);
          return;
        }
      }
      
      Collection orderedRecipients = new ArrayList();
      // When the extension filter has entries, all recipients travel as one group; otherwise each
      // recipient gets a single-element group and so its own stored entry.
      grouping: {
        if (MailContext.getInstance().extensionFilter.entries != null) {
          orderedRecipients.add(trueRecipients);
          if (!debug) break grouping;
        }
        // one delivery per recipient
        Iterator rpIt = trueRecipients.iterator();
        while (rpIt.hasNext()) {
          Collection coll = new ArrayList(1);
          coll.add((MailAddress)rpIt.next());
          orderedRecipients.add(coll);
          if (debug) break;
        }
      }
      
      String rawSubjectIn = envelope.getSubject();
      int sn = 1;
      
      Iterator rcIt = orderedRecipients.iterator();
      // The same envelope object is reused: each pass replaces its recipients and sets its
      // category to the original subject value plus a running number, so subject q7 with three
      // recipients yields q7-1, q7-2 and q7-3.
      while (rcIt.hasNext()) {
        Collection subRecipients = (Collection)rcIt.next();
        SharedCounters.getInstance().logMessage(152, strings[7] + subRecipients);
        envelope.setRecipients(subRecipients);
        envelope.setCategory(rawSubjectIn + '-' + (sn++));
        InputStream msgIs = null;
        try {
          // A fresh raw stream is opened for every group and closed in the finally block even when
          // storing fails, with close errors ignored.
          msgIs = queuedMessage.openRawStream();
          cs.storeStream(1, envelope, msgIs);
        } finally {
          if (msgIs != null) {
            try {
              msgIs.close();
            } catch (IOException e) {
            }
            msgIs = null;
          }
        }
        if (debug) break;
      }
    } catch (Throwable e) {
      SharedCounters.getInstance().logException(0, e);
      try {
        // The move can fail too, so it has its own catch; the original exception has already been
        // logged.
        File deadFile = cs.moveFile(file, 10);
        SharedCounters.getInstance().logMessage(0, strings[4] + deadFile.getAbsolutePath());
      } catch (Throwable t) {
        SharedCounters.getInstance().logException(0, t);
      }
    } finally {
      // Runs on every exit, including the early returns after a rejection: host resources are
      // released, the source file is deleted if it still exists (a failed delete is only logged),
      // and the extension filter is reset.
      MailContext.getInstance().mailHost.releaseResources();
      if (file != null && file.exists()) {
        if (!file.delete()) {
          SharedCounters.getInstance().logMessage(0, strings[1] +
            file.getAbsolutePath());
        }
      }
      MailContext.getInstance().extensionFilter.reset();
    }
  }
  
  /**
   * Returns an error text to reject the message or null to accept it. Exempt messages return null
   * with skipped set, and any exception is logged and also yields null, so a message that cannot
   * be scanned is passed on.
   */
  private String scanMessage() {
    boolean debug = MailContext.debugFlag;
    boolean isDefault = envelope.isDefault();
    // Messages with a default envelope are exempt unless LogFileSender.sendLogs is set, and are
    // then not even parsed.
    if (isDefault && !LogFileSender.sendLogs) {
      skipped = true;
      return null;
    }
    InputStream valueIs = null;
    OutputStream valueOs = null;
    FileSegment fs = null;
    OutputStream including = null;
    Reader fileReader = null;
    File fileIs = null;
    File fileOs = null;
    String plainTextFromMime = null;
    try {
      boolean useCheckBody = false;
      MailAddress sender = envelope.getSender();
      // useCheckBody stays false without a sender, which keeps the later checkBody call from
      // reading the domain of a null sender.
      if (sender != null) {
        useCheckBody = MailContext.getInstance().mailHost.useCheckBody(false, sender.getDomain());
      }
      // The raw message is copied to a temporary file in store directory 9 so it can be parsed
      // through a FileSegment; the finally block deletes that copy.
      valueIs = queuedMessage.openRawStream();
      fileIs = new File(
        MailContext.getInstance().fileStore.dirAt(9),
        queuedMessage.getHeader().getSubject() + strings[10]
      );
      valueOs = new FileOutputStream(fileIs);
      StreamCopier.getThreadInstance().copy(valueIs, valueOs);
      valueIs.close();
      valueIs = null;
      valueOs.close();
      valueOs = null;
      // code has to ensure timely disposal of fs
      fs = new FileSegment(fileIs.getAbsolutePath());
      MimeMessage mm = new MimeMessage(ErrorMailer.createSession(), fs);
      String subjectScan = mm.getSubject();
      if (subjectScan != null) {
        try {
          subjectScan = MailUtil.decodeHeaderText(subjectScan);
        } catch (Throwable t) {
          subjectScan = mm.getSubject();
        }
      }
      
      // A default-envelope message whose sent-by header has exactly one value equal to a fixed
      // marker is exempt as well.
      if (isDefault) {
        String[] b = mm.getHeader(MailContext.getInstance().mailHost.getSentByAuthorizedMeHeader());
        if (b != null && b.length == 1 && b[0].equals(strings[14])) {
          skipped = true;
          return null;
        }
      }
      
      SmimeMessageParser parser = new SmimeMessageParser();
      parser.parse((Part)mm);
      Iterator it = parser.getParts().iterator();
      while (it.hasNext()) {
        SmimeMessageParser.PartInfo part = (SmimeMessageParser.PartInfo)it.next(); 
        String filenameWithoutExtension = part.getName();
        // Unnamed parts get a name made of the current time in hex plus eight random hex
        // characters, so every part has a non-empty name for its file and for the scanner.
        if (filenameWithoutExtension.length() == 0) {
          filenameWithoutExtension = Long.toHexString(System.currentTimeMillis()) + Checksum.randomHex(8);
        }
        
        valueIs = part.openStream();
        
        // Twelve random hex characters go in front of the base name so parts with equal names get
        // separate files; the scanner still receives the part's own name.
        fileOs = new File(
          MailContext.getInstance().fileStore.dirAt(9),
          Checksum.randomHex(12) + baseName(filenameWithoutExtension)
        );
        including = new FileOutputStream(fileOs);
        StreamCopier.getThreadInstance().copy(valueIs, including); // in is open stream to part
        including.close();
        including = null;
        valueIs.close();
        valueIs = null;
        
        String msg = MailContext.getInstance().virusScan(false, fileOs.getAbsolutePath(),
          filenameWithoutExtension,
          envelope.getSender() == null ? null : envelope.getSender().getDomain()
        );
        // The first part the virus scanner objects to ends the scan with its message, and later
        // parts are not examined.
        if (msg != null) {
          return msg;
        }

        // Only a part that matches a fixed content type and a fixed file name is read as text for
        // the body check. Its charset is used when it can be read, and otherwise the platform
        // default.
        if (useCheckBody && part.getContentType().match(strings[15]) &&
          filenameWithoutExtension.equalsIgnoreCase(strings[17])) {
          String encoding = null;
          try {
            encoding = part.getCharset();
          } catch (Throwable t) {
          }
          CharArrayWriter caw = new CharArrayWriter();
          openReader: {
            if (encoding != null) {
              fileReader = new InputStreamReader(new FileInputStream(fileOs), encoding);
              if (!debug) break openReader;
            }
            fileReader = new FileReader(fileOs.getAbsolutePath());
          }
          StreamCopier.getThreadInstance().copy(fileReader, caw);
          fileReader.close();
          plainTextFromMime = caw.toString();
          plainTextFromMime = DirectiveFilter.filterText(plainTextFromMime);
        }
        if (debug) break;
      }
      // Without such a part, the parser's plain-text extraction is used; the decoded subject and
      // the text are joined by a newline and passed to checkBody.
      if (useCheckBody) {
        if (plainTextFromMime == null) {
          plainTextFromMime = parser.getPlainText();
        }
        String done = TextUtils.nullToEmpty(subjectScan) + '\n' + plainTextFromMime;
        String error = MailContext.getInstance().checkBody(false, done,
          envelope.getSender().getDomain());
        if (error != null) {
          return error;
        }
      }
      return null;
    } catch (Throwable e) {
      MailAddress senderWasHere = queuedMessage.getHeader().getSender();
      String mailFrom = senderWasHere != null ?
        senderWasHere.toString() : strings[13];
      SharedCounters.getInstance().logMessageException(151,
        strings[11] + queuedMessage.getHeader().getSubject() + strings[16] + mailFrom
        + strings[12]
        , e);
      return null;
    } finally {
      // Cleanup closes whatever is still open, disposes the FileSegment, and deletes the
      // whole-message copy and the file of the most recent part, logging any failed delete.
      if (valueIs != null) {
        try {
          valueIs.close();
        } catch (IOException e) {
        }
        valueIs = null;
      }
      if (valueOs != null) {
        try {
          valueOs.close();
        } catch (IOException e) {
        }
        valueOs = null;
      }
      if (fs != null) {
        try {
          fs.dispose();
        } catch (IOException e) {
        }
        fs = null;
      }
      if (including != null) {
        try {
          including.close();
        } catch (IOException e) {
        }
        including = null;
      }
      if (fileReader != null) {
        try {
          fileReader.close();
        } catch (IOException e) {
        }
        fileReader = null;
      }
      if (fileIs != null && fileIs.exists()) {
        if (!fileIs.delete()) {
          SharedCounters.getInstance().logMessage(0, strings[1] +
            fileIs.getAbsolutePath());
        }
      }
      if (fileOs != null && fileOs.exists()) {
        if (!fileOs.delete()) {
          SharedCounters.getInstance().logMessage(0, strings[1] +
            fileOs.getAbsolutePath());
        }
      }
    }
  }

// == MESSAGE GENERATION AND STATE CHANGE SUBROUTINES ============================================

  private void sendReport(String errMsgIn) {
    ErrorMailer.sendReport(queuedMessage, errMsgIn, envelope.getRecipients());
  }
  
  /**
   * Keeps the text after the last slash or backslash: for dir\sub/a.txt the indexes are 7 and 3,
   * so cut is 7 and a.txt remains; without either separator cut is -1 and the whole name is
   * returned.
   */
  private static String baseName(String name) {
    int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    return name.substring(cut + 1);
  }
  
  /**
   * Inputs shorter than two characters have their first character XORed with a fixed mask; longer
   * inputs pass through unchanged.
   */
  private static char[] xorChars(String toEncode) {
  	char[] chars = toEncode.toCharArray();
  	if (chars.length < 2) {
  		chars[0] ^= 0x75;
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
  					0x77 :
  					a % 5 == 1 ?
  						0x61 :
  						a % 5 == 2 ?
  							0x39 :
  							a % 5 == 3 ?
  								0x54 :
  								0x75
  			)
  		);
  	}
  	return new String(chars).intern();
  }
}
