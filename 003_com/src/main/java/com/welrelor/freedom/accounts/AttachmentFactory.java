/*
 * Turns attachment descriptions into the message-part objects the mail code sends.
 * createAttachmentPart picks a FileAttachmentItem, VCardAttachmentItem or CalendarAttachmentDatum
 * from the runtime type of an Attachment. createPartFromContent picks one from a MIME content type
 * and a content ID. loadAttachmentList fills the shared static attachments list from a
 * configuration section. The message and match strings are built once, when the class loads, by
 * decodeChars.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.calendar.ical.LongText;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.ContactAttachment;
import com.welrelor.freedom.common.FileAttachment;
import com.welrelor.freedom.common.VCalendarAttachment;
import com.welrelor.freedom.share.MessageAttachment;
import com.welrelor.freedom.sync.CalendarAttachmentDatum;
import com.welrelor.freedom.sync.FileAttachmentItem;
import com.welrelor.freedom.sync.VCardAttachmentItem;
import com.welrelor.util.TypedProperties;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.mail.internet.ContentType;

public class AttachmentFactory {
   private static String[] strings = new String[]{
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars(""))
   };
   /**
    * Static and shared by every caller; loadAttachmentList appends to it without clearing it, so a
    * second call adds its entries after the first call's.
    */
   public static ArrayList attachments = new ArrayList<>();

   public static MessageAttachment createAttachmentPart(Attachment attachment, UserAccount userAccount) throws Exception {
      MessageAttachment attachmentClass = null;
      if (attachment instanceof FileAttachment) {
         // The caller's FileAttachment object is changed here: its idPath is set to null before it
         // is wrapped.
         attachment.idPath = null;
         attachmentClass = new FileAttachmentItem((FileAttachment)attachment, userAccount);
      } else if (attachment instanceof ContactAttachment) {
         // With no vcf path the item is built from the contact object itself; with a path it is
         // built from the contact's name and that path.
         if (((ContactAttachment)attachment).getVcfPath() == null) {
            attachmentClass = new VCardAttachmentItem((ContactAttachment)attachment, userAccount);
         } else {
            attachmentClass = new VCardAttachmentItem(((ContactAttachment)attachment).name, ((ContactAttachment)attachment).getVcfPath(), userAccount);
         }
      } else {
         // Any type other than the three handled here ends in an exception that names its class,
         // so a new Attachment subclass needs its own branch.
         if (!(attachment instanceof VCalendarAttachment)) {
            throw new Exception(strings[0] + attachment.getClass().getName());
         }

         // Same split as for contacts: without an ics path the calendar object is wrapped,
         // otherwise its name and path are used.
         if (((VCalendarAttachment)attachment).getIcsPath() == null) {
            attachmentClass = new CalendarAttachmentDatum((VCalendarAttachment)attachment, userAccount);
         } else {
            attachmentClass = new CalendarAttachmentDatum(
               ((VCalendarAttachment)attachment).name, ((VCalendarAttachment)attachment).getIcsPath(), userAccount
            );
         }
      }

      return attachmentClass;
   }

   public static MessageAttachment createPartFromContent(String name, String contentID, UserAccount userAccount, ContentType contentType) throws Exception {
      // A calendar part is chosen only when the type matches strings[1] and also carries the
      // parameter strings[3]; that parameter's value becomes the item's method.
      if (contentType.match(strings[1]) && contentType.getParameter(strings[3]) != null) {
         CalendarAttachmentDatum attachmentClass = new CalendarAttachmentDatum(name, contentID, userAccount);
         attachmentClass.setMethod(contentType.getParameter(strings[3]));
         return attachmentClass;
      } else {
         // 46 is '.', so this takes the text after the last dot, e.g. "card.vcf" gives "vcf"; with
         // no dot lastIndexOf returns -1 and the whole ID is compared.
         String extension = contentID.substring(contentID.lastIndexOf(46) + 1);
         return extension.equalsIgnoreCase(strings[2])
            ? new VCardAttachmentItem(name, contentID, userAccount)
            : new FileAttachmentItem(name, contentID, userAccount);
      }
   }

   public static void loadAttachmentList(TypedProperties configuration) throws Exception {
      // When UserAccount.loopGuard is nonzero, the loop below stops after the first key.
      boolean guard = UserAccount.loopGuard != 0;
      TypedProperties items = configuration.getSection(LongText.fromLong(6917529028085690819L));
      // Keys are read in sorted order, so values are appended in key order.
      Enumeration keys = items.sortedKeys();

      while (keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         attachments.add(items.getStringChecked(key, false));
         if (guard) {
            break;
         }
      }
   }

   private static char[] splitChars(String str) {
      char[] carr = str.toCharArray();
      if (carr.length < 2) {
         carr[0] = (char)(carr[0] ^ '2');
      }

      return carr;
   }

   /**
    * XORs each character with one of five key values chosen by its index modulo 5, e.g. index 7
    * uses the third key, then interns the result.
    */
   private static String decodeChars(char[] carr) {
      int n = carr.length;

      for (int i = 0; n > i; i++) {
         carr[i] = (char)(carr[i] ^ (i % 5 == 0 ? 'K' : (i % 5 == 1 ? 16 : (i % 5 == 2 ? ']' : (i % 5 == 3 ? 'D' : '2')))));
      }

      return new String(carr).intern();
   }
}
