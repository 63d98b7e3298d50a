/*
 * Builds the attachment objects stored with a message, choosing a vCard, calendar or plain file
 * form, and also gathers configured attachment values into one static list. The two loaders read a
 * settings section and append its values to that shared list without clearing it, so every call
 * adds its entries again. createAttachment and createPartFromContent choose the form from the text
 * after the last dot of a name or content id. createAttachmentFrom and createAttachmentPart choose
 * it from the runtime class of the incoming attachment and throw for any class they do not handle.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.datum.BaseAttachment;
import com.welrelor.freedom.datum2.FileAttachment;
import com.welrelor.freedom.datum2.VCardAttachment;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.LocalAttachment;
import com.welrelor.freedom.model.NonDeskContact;
import com.welrelor.freedom.support.StringDecoder;
import com.welrelor.util.ConfigProperties;

import java.util.ArrayList;
import java.util.Enumeration;

public class AttachmentFactory
{
  /**
   * Shared by every caller and filled only by the two loaders below; it holds the raw string
   * values, never the keys they were stored under.
   */
  public static ArrayList attachments=new ArrayList();

  public static void loadAttachments(ConfigProperties config) throws Exception
  {
    // The section name comes from StringDecoder, and only keys inside that subset are read.
    ConfigProperties attachementsProperty= config.subset(StringDecoder.decode(6917529028085690819L));
    // Uses keys() in whatever order ConfigProperties gives them, while loadAttachmentList walks
    // sortedKeys, so the list order can differ between the two loaders.
    for (Enumeration e = attachementsProperty.keys(); e.hasMoreElements(); )
    {
      String key = (String) e.nextElement();
      attachments.add(attachementsProperty.getRawString(key,false));
    }
  }

  /** The same list from 003's settings (DatabaseManager.startServices). */
  public static void loadAttachmentList(com.welrelor.util.TypedProperties config) throws Exception
  {
    com.welrelor.util.TypedProperties items = config.getSection(StringDecoder.decode(6917529028085690819L));
    // Reads the same section from TypedProperties, taking its keys through sortedKeys and checking
    // each value with getStringChecked.
    for (Enumeration e = items.sortedKeys(); e.hasMoreElements(); )
    {
      String key = (String) e.nextElement();
      attachments.add(items.getStringChecked(key, false));
    }
  }

  /**
   * Picks the form from the extension, ignoring case: "card.VCF" yields "VCF" and becomes a
   * VCardAttachment, and "notes.txt" becomes a FileAttachment. With no dot, lastIndexOf gives -1,
   * so the whole name is compared. A null name fails with NullPointerException.
   */
  public static BaseAttachment createAttachment(String fileType, String name, UserAccount user) throws Exception
  {
    if (name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase("vcf"))
    {
      return new VCardAttachment(fileType, name, user);
    }
    return new FileAttachment(fileType, name,user);
  }

  /**
   * A LocalAttachment becomes a FileAttachment and a NonDeskContact becomes a VCardAttachment. Any
   * other class throws the "Don't know how to convert" exception, and a null attachment fails at
   * getClass with NullPointerException instead.
   */
  public static BaseAttachment createAttachmentFrom(Attachment2 attachment,UserAccount user) throws Exception
  {
    if (attachment instanceof LocalAttachment)
    {
      // Clears ids on the caller's own object before wrapping it, so the change can be seen after
      // the call returns.
      attachment.ids = null;
      return new FileAttachment((LocalAttachment) attachment,user);
    }
    else

      if (attachment instanceof NonDeskContact)
      {
        NonDeskContact contact=(NonDeskContact)attachment;
        // A contact with no source label is built from the contact object itself; otherwise only
        // its name and source label are passed on.
        if (contact.getSourceLabel()==null)
        {
      	  return new VCardAttachment((NonDeskContact)attachment,user);
        }
        else
        {
        	return new VCardAttachment(contact.name,contact.getSourceLabel(),user);
        }
      }
    else
      throw new Exception("Don't know how to convert this attachment in its PSE counterpart: " + attachment.getClass().getName());
  }

  /** The part of a stored message for a client attachment (003's form). */
  public static com.welrelor.freedom.share.MessageAttachment createAttachmentPart(com.welrelor.freedom.common.Attachment attachment, UserAccount userAccount) throws Exception
  {
    if (attachment instanceof com.welrelor.freedom.common.FileAttachment)
    {
      // As in createAttachmentFrom, the caller's attachment loses its idPath before it is wrapped.
      attachment.idPath = null;
      return new com.welrelor.freedom.sync.FileAttachmentItem((com.welrelor.freedom.common.FileAttachment) attachment, userAccount);
    }
    if (attachment instanceof com.welrelor.freedom.common.ContactAttachment)
    {
      com.welrelor.freedom.common.ContactAttachment contact = (com.welrelor.freedom.common.ContactAttachment) attachment;
      // With no vcf path, the item is built from the whole contact; with a path, only the name and
      // that path are passed.
      if (contact.getVcfPath() == null)
        return new com.welrelor.freedom.sync.VCardAttachmentItem(contact, userAccount);
      return new com.welrelor.freedom.sync.VCardAttachmentItem(contact.name, contact.getVcfPath(), userAccount);
    }
    // Reached after the file and contact checks. Anything that is not a calendar throws, with
    // strings[0] followed by the class name as the message.
    if (!(attachment instanceof com.welrelor.freedom.common.VCalendarAttachment))
      throw new Exception(EncodedStrings.strings[0] + attachment.getClass().getName());
    com.welrelor.freedom.common.VCalendarAttachment calendar = (com.welrelor.freedom.common.VCalendarAttachment) attachment;
    // A calendar with no ics path is built from the object; otherwise from its name and ics path.
    if (calendar.getIcsPath() == null)
      return new com.welrelor.freedom.sync.CalendarAttachmentDatum(calendar, userAccount);
    return new com.welrelor.freedom.sync.CalendarAttachmentDatum(calendar.name, calendar.getIcsPath(), userAccount);
  }

  /** The part of a stored message for a received part stored at contentID (003's form). */
  public static com.welrelor.freedom.share.MessageAttachment createPartFromContent(String name, String contentID, UserAccount userAccount, javax.mail.internet.ContentType contentType) throws Exception
  {
    // The calendar form needs both a content type matching strings[1] and a strings[3] parameter.
    // That parameter's value becomes the part's method.
    if (contentType.match(EncodedStrings.strings[1]) && contentType.getParameter(EncodedStrings.strings[3]) != null)
    {
      com.welrelor.freedom.sync.CalendarAttachmentDatum part = new com.welrelor.freedom.sync.CalendarAttachmentDatum(name, contentID, userAccount);
      part.setMethod(contentType.getParameter(EncodedStrings.strings[3]));
      return part;
    }
    // Works like createAttachment: the text after the last dot, or the whole contentID if there is
    // no dot, is compared with strings[2] ignoring case.
    String extension = contentID.substring(contentID.lastIndexOf('.') + 1);
    return extension.equalsIgnoreCase(EncodedStrings.strings[2])
      ? new com.welrelor.freedom.sync.VCardAttachmentItem(name, contentID, userAccount)
      : new com.welrelor.freedom.sync.FileAttachmentItem(name, contentID, userAccount);
  }

  /**
   * The strings of the two methods above, hidden as 003's copy of this class holds them; kept apart
   * so that the class loads without them.
   */
  static class EncodedStrings
  {
   /**
    * Built once when the nested class initializes. As the methods above use them, index 0 is the
    * message prefix, 1 the content type to match, 2 the vCard extension and 3 the parameter name.
    */
   private static String[] strings = new String[]{
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars(""))
   };

   /**
    * A one-char array first has its char XORed with '2'. Longer arrays are returned as given, to
    * be handled by decodeChars alone.
    */
   private static char[] splitChars(String str) {
      char[] carr = str.toCharArray();
      if (carr.length < 2) {
         carr[0] = (char)(carr[0] ^ '2');
      }

      return carr;
   }

   /**
    * XORs each char with a key picked by index mod 5, in place, over the array from splitChars.
    * XOR undoes itself, so the same routine maps stored text back and forth.
    */
   private static String decodeChars(char[] carr) {
      int n = carr.length;

      for (int i = 0; n > i; i++) {
         // Key by position: index 0 and 5 use 'K', 1 uses 16, 2 uses ']', 3 uses 'D' and 4 uses
         // '2'; so index 7 (7 % 5 = 2) is XORed with ']'.
         carr[i] = (char)(carr[i] ^ (i % 5 == 0 ? 'K' : (i % 5 == 1 ? 16 : (i % 5 == 2 ? ']' : (i % 5 == 3 ? 'D' : '2')))));
      }

      // Interned, so equal results share one String instance.
      return new String(carr).intern();
   }
  }
}
