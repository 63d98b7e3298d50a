/*
 * Turns attachment descriptions into AttachmentPart handlers and keeps a shared list of configured
 * source paths. create dispatches on the runtime class of an existing Attachment, and for contact
 * and calendar types it picks the handler constructor by whether a stored file path exists.
 * createFromContent chooses a handler from a MIME content type first and a file extension second,
 * falling back to a plain file handler. loadSources appends configured paths to the static
 * sourcePaths list.
 */
package com.welrelor.freedom.user;

import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.ContactAttachment;
import com.welrelor.freedom.common.FileAttachment;
import com.welrelor.freedom.common.VCalendarAttachment;
import com.welrelor.freedom.contactimport.BitEncoder;
import com.welrelor.freedom.query.CalendarAttachmentHandler;
import com.welrelor.freedom.query.ContactAttachmentHandler;
import com.welrelor.freedom.query.FileAttachmentHandler;
import com.welrelor.util.TypedProperties;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.mail.internet.ContentType;

public class AttachmentFactory {
  /**
   * Static and shared by all callers; loadSources only appends to it, so repeated calls accumulate
   * duplicates.
   */
  public static ArrayList sourcePaths = new ArrayList();

  public static AttachmentPart create(Attachment attachment, UserAccount account)
    throws Exception {
    if (attachment instanceof FileAttachment) {
      // The id path is cleared on the caller's object before the handler is built, so the change
      // is visible to the caller.
      attachment.idPath = null;
      return new FileAttachmentHandler(
        (FileAttachment) attachment,
        account);
    }
    if (attachment instanceof ContactAttachment) {
      ContactAttachment contactAttachment = (ContactAttachment) attachment;
      // Without a stored vcf path the handler is built from the attachment object itself,
      // otherwise from its name and file path.
      if (contactAttachment.getVcfPath() == null) {
        return new ContactAttachmentHandler(
          contactAttachment,
          account);
      }
      return new ContactAttachmentHandler(
        contactAttachment.name,
        contactAttachment.getVcfPath(),
        account);
    }
    if (attachment instanceof VCalendarAttachment) {
      VCalendarAttachment calendarAttachment = (VCalendarAttachment) attachment;
      if (calendarAttachment.getIcsPath() == null) {
        return new CalendarAttachmentHandler(
          calendarAttachment,
          account);
      }
      return new CalendarAttachmentHandler(
        calendarAttachment.name,
        calendarAttachment.getIcsPath(),
        account);
    }
    // Any other Attachment subclass is rejected, and the message includes its class name.
    throw new Exception(
      strings[4]
      + attachment.getClass().getName());
  }

  public static AttachmentPart createFromContent(String name, String path,
    UserAccount account, ContentType contentType)
    throws Exception {
    // The content type takes priority over the extension, and only this branch applies the type's
    // method parameter to the handler.
    if (contentType.match(strings[0])) {
      CalendarAttachmentHandler handler = new CalendarAttachmentHandler(name, path, account);
      String method = contentType.getParameter(strings[3]);
      if (method != null) {
        handler.setMethod(method);
      }
      return handler;
    }
    // With no dot, lastIndexOf returns -1 and the substring is the whole path, so "notes" gives
    // ext "notes" and falls through to the file handler; "a/b.VCF" gives "VCF", compared ignoring
    // case.
    int dotIndex = path.lastIndexOf('.');
    String ext = path.substring(dotIndex + 1);
    if (ext.equalsIgnoreCase(strings[1])) {
      return new ContactAttachmentHandler(name, path, account);
    } else {
      if (ext.equalsIgnoreCase(strings[2])) {
        return new CalendarAttachmentHandler(name, path, account);
      } else {
        return new FileAttachmentHandler(name, path, account);
      }
    }
  }

  public static void loadSources(TypedProperties props) throws Exception {
    // When the shared toggle is set, only the first source in sorted order is added.
    boolean singlePass = UserAccount.toggleFlag;

    TypedProperties srcProps = props.subset(BitEncoder.encodeLower(6917529028085690819L));
    // Names are visited in sorted order, so sourcePaths keeps that order across entries.
    for (Enumeration e = srcProps.sortedPropertyNames();
         e.hasMoreElements(); ) {
      // Get new source
      String propName = (String) e.nextElement();
      // The value is appended as returned, with no check for null or duplicates.
      String path = srcProps.getStringChecked(propName, false);
      sourcePaths.add(path);

      if (singlePass) {
        break;
      }
    }
  }

  // Encoded strings
  private static String[] strings = {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
  };

  private static char[] decodeChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) cs[0] ^= 'V';
    return cs;
  }

  private static String decodeString(char[] cs) {
    int mask;
    for (int i = 0, l = cs.length; i < l; i++) {
      mask = 'V';
      switch (i % 5) {
        case 0:
          mask = '^';
          break;
        case 1:
          mask = '?';
          break;
        case 2:
          mask = '\\';
          break;
        case 3:
          mask = '\u0012';
          break;
        case 4:
          mask = 'V';
          break;
      }
      cs[i] ^= mask;
    }
    return new String(cs).intern();
  }


}
