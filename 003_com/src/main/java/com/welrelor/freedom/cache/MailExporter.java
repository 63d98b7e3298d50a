/*
 * Rebuilds a stored message as a MIME file: writeMessageFile loads the MailItem by id and fills
 * the headers either by replaying its raw header lines or, when none are stored, from its
 * individual fields. It then assembles the text and HTML bodies and the attachments kept in the
 * store into one multipart. The file name comes from message headers or the id, is stored on the
 * item as its POP3 id, and the message is written to the file the item then returns. exportMessage
 * is the error-tolerant entry that logs failures and returns null.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.share.MessageAttachment;
import com.welrelor.freedom.sync.MailItem;
import com.welrelor.mail.MailUtil;
import com.welrelor.util.Log;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** Exports stored mail messages as MIME files. */
public class MailExporter {

   /**
    * One default JavaMail session with empty properties, created once at class load and shared by
    * every export.
    */
   private static Session session;
   private static String STRINGS[] = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")) };

   static {
      session = Session.getDefaultInstance(new Properties());
   }

   /**
    * Writes a MIME message file from the mail datum stored in the
    * database.
    */
   public static File exportMessage(long msgId) throws Exception {
      try {
         return writeMessageFile(msgId);
      } catch (Throwable te) {
         // Any Throwable, errors included, is logged with the message id and swallowed, so callers
         // must test for null.
         Log.logMessageAndError(0, STRINGS[15] + msgId + "", te);
      }
      return null;
   }

   /**
    * Writes a MIME message file
    */
   public static File writeMessageFile(long msgId) throws Exception {
      // An object of another class fails the cast here with ClassCastException.
      MailItem md = (MailItem) DatabaseManager.getObject(msgId, 7);

      String headers = md.getRawHeaders();
      String sText = md.getBody();
      String sHtml = md.getHtmlBody();

      MimeMessage msg = new MimeMessage(session);

      // header handling ...

      if(StringUtils.blankToNull(headers) == null || headers.equals(STRINGS[1])) {
         // no stored raw headers: build them from the fields
         msg.setSubject(md.getObject(), STRINGS[12]);
         msg.setSentDate(new Date( md.getDate() ));
         InternetAddress from;
         try {
            from = new InternetAddress(md.getFrom());
         }
         catch (Throwable te) {
            // An unparsable sender falls back to a fixed address so the message still gets a From
            // header.
            from = new InternetAddress(STRINGS[11]);
         }
         msg.setFrom(from);

         try {
            // Recipient errors are swallowed separately for To and Cc, so a bad To list does not
            // drop Cc.
            msg.setRecipients(Message.RecipientType.TO, md.getTo());
         }
         catch (Throwable te) {
            // ignore such errors
         }
         try {
            msg.setRecipients(Message.RecipientType.CC, md.getCc());
         }
         catch (Throwable te) {
            // ignore such errors
         }
         // These headers share one try, so a failure on one skips all after it; otherwise the
         // Priority header is always added, even for priority 0.
         try {
            if(md.getReplyTo() != null) {
               msg.addHeader( STRINGS[10], md.getReplyTo() );
            }
            if(md.getInReplyTo() != null) {
               msg.addHeader( STRINGS[0], md.getInReplyTo() );
            }
            msg.addHeader(STRINGS[4], Integer.toString( md.getPriority() ));
            if(md.getReadReceipt() != null) {
               msg.addHeader( STRINGS[14], md.getReadReceipt() );
            }
         }
         catch (Throwable te) {
            // ignore such errors
         }

      }
      else {
         // copy the stored raw header lines
         BufferedReader br = new BufferedReader(new StringReader(headers));
         String line;
         // JavaMail appends a line starting with whitespace to the previous header as a
         // continuation.
         for(line = br.readLine(); line != null; line = br.readLine()) {
            msg.addHeaderLine(line);
         }
         br.close();
      }

      // content handling ...
      Multipart outputMultiPart = new MimeMultipart();
      // With both bodies, text and then HTML go into a nested multipart wrapped as the first outer
      // part; with only one, it is added directly; with neither, the message holds only
      // attachments, or no parts at all.
      if(StringUtils.blankToNull(sHtml) != null && StringUtils.blankToNull(sText) != null) {
         Multipart mp = new MimeMultipart( STRINGS[2] );
         // text and html are wrapped together in a nested multipart
         MimeBodyPart part = new MimeBodyPart();
         part.setText(sText);
         mp.addBodyPart(part);
         MimeBodyPart bp = new MimeBodyPart();
         bp.setContent(sHtml, STRINGS[3]);
         mp.addBodyPart(bp);
         MimeBodyPart mbp = new MimeBodyPart();
         mbp.setContent(mp);
         outputMultiPart.addBodyPart(mbp);
      }
      else if(StringUtils.blankToNull(sHtml) != null) {
         MimeBodyPart part = new MimeBodyPart();
         part.setContent(sHtml, STRINGS[3]);
         outputMultiPart.addBodyPart(part);
      }
      else if(StringUtils.blankToNull(sText) != null) {
         MimeBodyPart part = new MimeBodyPart();
         part.setText(sText);
         outputMultiPart.addBodyPart(part);
      }
      // read all those attachments ...
      Iterator it = md.getAttachmentList().iterator2();
      // Attachments with a blank temp path are skipped silently; those whose file the store lacks
      // are logged and skipped.
      while (it.hasNext()) {
         MessageAttachment ma = (MessageAttachment) it.next();
         String tempName = ma.getTempPath();
         if( StringUtils.blankToNull(tempName) != null) {
            // only attachments that are stored as files can be exported
            UserAccount ua = ma.getFolder();
            if( RuntimeState.getStore().hasFile(ua, tempName) ) {
               MimeBodyPart attachmentPart = new MimeBodyPart();
               CachedDataSource logicalAttachment = new CachedDataSource(RuntimeState.getService(), ua,ma.getTempPath(), ma.getKind());
               attachmentPart.setDataHandler(new DataHandler(logicalAttachment));
               String cid = ma.getContentType();
               if (cid != null) attachmentPart.setContentID(cid);
               attachmentPart.setFileName(ma.getKind());
               // setHeader replaces values of the same name, so these stored headers can override
               // the file name or Content-ID set above.
               Map partHeaders = ma.getHeaders( STRINGS[12] );
               Iterator headersIter = partHeaders.entrySet().iterator();
               while(headersIter.hasNext()) {
                  Map.Entry e = (Map.Entry) headersIter.next();
                  attachmentPart.setHeader((String) e.getKey(), (String) e.getValue());
               }
               outputMultiPart.addBodyPart(attachmentPart);
            }
            else {
               Log.logLevel(30, STRINGS[5] + ua.getQualifiedName() + STRINGS[9] + tempName);
            }
         }
      }
      msg.setContent(outputMultiPart);

      // writing it on disk ...
      String fileName = MailUtil.getHeaderValue(msg, STRINGS[8]);
      // The name comes from the first header found of two, else from a prefix plus the id, e.g. id
      // 42 gives the prefix followed by 42; the suffix is appended only when missing, so it is
      // never doubled.
      if(fileName == null) {
         fileName = MailUtil.getHeaderValue(msg, STRINGS[6]);
      }
      if(fileName == null) {
         fileName = STRINGS[7] + msgId;
      }
      if( !fileName.endsWith(STRINGS[13]) ) {
         fileName = fileName + STRINGS[13];
      }

      md.setPop3Id(fileName);  // unique id used as the file name
      File output = md.getDirectoryOrCreate(true);

      FileOutputStream fos = null;
      BufferedOutputStream bos = null;
      try {
         fos = new FileOutputStream(output);
         bos = new BufferedOutputStream(fos);
         msg.writeTo(bos);
      }
      finally {
         // The buffered stream is closed first so its pending bytes are flushed into fos before
         // fos itself is closed.
         StreamUtils.closeQuietly(bos);
         StreamUtils.closeQuietly(fos);
      }
      return output;
   }
   private static char[] prepare(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
         chars[0] = (char) (chars[0]^'f');
      }
      return chars;
   }
   private static String decode(char[] chars) {
      // Each char is XORed with one of five keys chosen by its index modulo 5, and the result is
      // interned.
      for(int i = 0, n = chars.length; i < n; i++) {
         switch(i%5) {
            case 0: chars[i] = (char) (chars[i]^'4');
                    break;
            case 1: chars[i] = (char) (chars[i]^'}');
                    break;
            case 2: chars[i] = (char) (chars[i]^'m');
                    break;
            case 3: chars[i] = (char) (chars[i]^'p');
                    break;
            default: chars[i] = (char) (chars[i]^'f');
         }
      }
      return (new String(chars)).intern();
   }
}
