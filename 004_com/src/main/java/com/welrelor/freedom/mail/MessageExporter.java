/*
 * Builds a MIME message from a stored mail record and writes it to a file that the record
 * resolves. Headers come from the stored raw header block when one is present, or else are built
 * from the subject, date, sender, recipients and other fields. The body becomes a nested text/HTML
 * alternative, a single HTML part or a single text part, and stored attachments that still exist
 * are added as further parts. The file name comes from the message's headers or from its id, is
 * stored back on the record, and the message is serialized into that file. exportMessage wraps the
 * whole export, logging any failure and returning null.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.query.MailMessage;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.mail.MailUtil;
import com.welrelor.util.IOUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.TextUtils;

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

public class MessageExporter {

  private static String[] encodedStrings = new String[] {
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode(""))
  };

  /**
   * One JavaMail session with empty properties, shared by every message built in this class.
   */
  private static Session session;
  
  static {
    MessageExporter.session = Session.getDefaultInstance(new Properties());
  }

  /**
   * Catches any Throwable from the export, logs it with the message id and returns null instead of
   * rethrowing, so callers must check for null.
   */
  public static File exportMessage(long messageId) throws Exception {
    try {
      return writeMessageFile(messageId);
    }
    catch(Throwable e) {
      LogFacade.logError(0, encodedStrings[0] + messageId + "", e);
    }
    return null;
  }

  /**
   * Loads the record by id with type code 7, assembles the MIME message in labelled steps, then
   * writes it out; the record's POP3 id is overwritten with the chosen file name before its file
   * is resolved.
   */
  public static File writeMessageFile(long messageId) throws Exception {
    // shared switch that changes how the sections below fall through
    boolean retry = MailAccount.verbose;
    MailMessage mailMessage = (MailMessage)ConnectionManager.requireObjectById(messageId, 7);

    String headers = mailMessage.getHeaders();
    String text = mailMessage.getMessage();
    String html = mailMessage.getMessageHtml();

    MimeMessage message = new MimeMessage(session);
    
    // stored raw headers are used as they are; otherwise headers are built from the message fields
    headerSection: {
      // A header block equal to one fixed string is treated like an empty one and falls through to
      // building headers from fields.
      if(TextUtils.emptyToNull(headers) != null && ! headers.equals(encodedStrings[13])) {
        BufferedReader reader = new BufferedReader(new StringReader(headers));
        String str = reader.readLine();
        while(str != null) {
          message.addHeaderLine(str);
          str = reader.readLine();
          if(retry) break;
        }
        reader.close();
        if(! retry) break headerSection;
      }
      message.setSubject(mailMessage.getSubject(), encodedStrings[14]);
      message.setSentDate(new Date(mailMessage.getDate()));
      // An unparseable sender address is replaced by a fixed fallback address, so the export does
      // not fail on it.
      InternetAddress from = null;
      try {
        from = new InternetAddress(mailMessage.getFrom());
      }
      catch(Throwable t) {
        from = new InternetAddress(encodedStrings[3]);
      }
      message.setFrom(from);
      // Recipient, reply, priority and receipt headers are best effort: any failure is swallowed
      // and the message is written without them.
      try {
        message.setRecipients(Message.RecipientType.TO, mailMessage.getTo());
      }
      catch(Throwable t) {
      }
      try {
        message.setRecipients(Message.RecipientType.CC, mailMessage.getCc());
      }
      catch(Throwable t) {
      }
      try {
        if(mailMessage.getReplyTo() != null) message.addHeader(encodedStrings[7], mailMessage.getReplyTo());
        if(mailMessage.getInReplyTo() != null) message.addHeader(encodedStrings[8], mailMessage.getInReplyTo());
        message.addHeader(encodedStrings[12], Integer.toString(mailMessage.getPriority()));
        
        if(mailMessage.getReadReceipt() != null) message.addHeader(encodedStrings[4], mailMessage.getReadReceipt());
      }
      catch(Throwable t) {
      }
    }
    
    // Top-level container; each body variant below and each attachment becomes one part of it.
    Multipart multipart = new MimeMultipart();

    bodySection: {
      // With both HTML and text present, they go into a nested alternative multipart, plain text
      // first and then HTML, which is added as one part; with only one present, only that one is
      // added.
      if(TextUtils.emptyToNull(html) != null && TextUtils.emptyToNull(text) != null) {
        Multipart alternativeMultipart = new MimeMultipart(encodedStrings[6]);
        MimeBodyPart plainPart = new MimeBodyPart();
        plainPart.setText(text);
        alternativeMultipart.addBodyPart(plainPart);
        MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setContent(html, encodedStrings[11]);
        alternativeMultipart.addBodyPart(htmlPart);
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(alternativeMultipart);
        multipart.addBodyPart(part);
        if(! retry) break bodySection;
      }

      if(TextUtils.emptyToNull(html) != null) {
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(html, encodedStrings[11]);
        multipart.addBodyPart(part);
        if(! retry) break bodySection;
      }

      if(TextUtils.emptyToNull(text) != null) {
        MimeBodyPart part = new MimeBodyPart();
        part.setText(text);
        multipart.addBodyPart(part);
      }
    }

    // Attachments with no stored path are skipped without a log entry; those whose file no longer
    // exists for their account are logged with the account name and path and left out.
    Iterator iterator = mailMessage.open().iterator();
    while(iterator.hasNext()) {
      AttachmentPart attachment = (AttachmentPart)iterator.next();
      String path = attachment.getStoredPath();

      if(TextUtils.emptyToNull(path) != null) {
        UserAccount account = attachment.getContext();
        if(RuntimeContext.getDispatcher().exists2(account, path)) {
          MimeBodyPart part = new MimeBodyPart();
  
          // Content is supplied through a data source over the stored path, so JavaMail pulls the
          // bytes from it when the message is written out.
          StreamDataSource dataSource = new StreamDataSource(RuntimeContext.getContext(), account, attachment.getStoredPath(), attachment.getKind());
          part.setDataHandler(new DataHandler(dataSource));
  
          String contentType = attachment.getContentType();
          if(contentType != null) {
            part.setContentID(contentType);
          }
          
          part.setFileName(attachment.getKind());
          
          // Stored headers for the attachment, fetched with the same charset string used for the
          // subject, are copied onto the part, replacing any header of the same name.
          Map map = attachment.getHeaders(encodedStrings[14]);
          Iterator entryIterator = map.entrySet().iterator();
          while(entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            part.setHeader((String)entry.getKey(), (String)entry.getValue());
            if(retry) break;
          }
          
          multipart.addBodyPart(part);
          if(! retry) continue;
        }
        LogFacade.log(30, encodedStrings[5] + account.getDisplayName() + encodedStrings[10] + path);
      }
      if(retry) break;
    }

    message.setContent(multipart);
    
    // The name falls back in order: the header named by one fixed string, then another header,
    // then a fixed prefix plus the id (e.g. prefix + 42); the fixed suffix is appended only when
    // missing.
    String fileName = MailUtil.getFirstHeader(message, encodedStrings[1]);
    if(fileName == null) fileName = MailUtil.getFirstHeader(message, encodedStrings[9]);
    if(fileName == null) fileName = encodedStrings[2] + messageId;
    if(! fileName.endsWith(encodedStrings[15])) fileName = fileName + encodedStrings[15];
    
    // The name is stored on the record before resolveFile(true), so the resolved file follows it.
    mailMessage.setPop3Id(fileName);
    File file = mailMessage.resolveFile(true);
    FileOutputStream fileStream = null;
    BufferedOutputStream bufferedStream = null;
    // Both streams are closed in finally even when writeTo throws, and the exception still
    // propagates to the caller.
    try {
      fileStream = new FileOutputStream(file);
      bufferedStream = new BufferedOutputStream(fileStream);
      message.writeTo(bufferedStream);
    }
    finally {
      IOUtils.closeQuietly(bufferedStream);
      IOUtils.closeQuietly(fileStream);
    }
    
    if(com.welrelor.util.AbstractLogger.level != 0) {
      MailAccount.verbose = ! retry;
    }

    return file;
  }
    
  private static char[] encode(String str) {
    char[] arr = str.toCharArray();
    int pwd = 0x75;
    int len = arr.length;
    if(len < 2) {
      arr[0] = (char)(arr[0] ^ pwd);
    }
    return arr;
  }

  /**
   * XORs each character with a key that cycles every five positions, then interns the resulting
   * string.
   */
  private static String decode(char[] arr) {
    for(int n = 0, len = arr.length; n < len; n++) {
      switch(n % 5) {
        case 0: arr[n] = (char)(arr[n] ^ 0x36); break;
        case 1: arr[n] = (char)(arr[n] ^ 0x4b); break;
        case 2: arr[n] = (char)(arr[n] ^ 0x51); break;
        case 3: arr[n] = (char)(arr[n] ^ 0x57); break;
        default: arr[n] = (char)(arr[n] ^ 0x75);
      }
    }
    String str = new String(arr);
    return str.intern();
  }

}
