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

/**
 * Turns files and contacts into attachments owned by a user.
 */
public class AttachmentFactory
{
  /**
   * Static and only ever appended to, so loading twice repeats every entry.
   */
  public static ArrayList attachments=new ArrayList();

  public static void loadAttachments(ConfigProperties config) throws Exception
  {
    ConfigProperties attachementsProperty= config.subset(StringDecoder.decode(6917529028085690819L));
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
    for (Enumeration e = items.sortedKeys(); e.hasMoreElements(); )
    {
      String key = (String) e.nextElement();
      attachments.add(items.getStringChecked(key, false));
    }
  }

  /**
   * A name ending in .vcf, in any case, gives a vCard, for example "card.VCF". A bare "vcf" also
   * counts: lastIndexOf returns -1, so substring(0) is the whole name.
   */
  public static BaseAttachment createAttachment(String fileType, String name, UserAccount user) throws Exception
  {
    if (name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase("vcf"))
    {
      return new VCardAttachment(fileType, name, user);
    }
    return new FileAttachment(fileType, name,user);
  }

  public static BaseAttachment createAttachmentFrom(Attachment2 attachment,UserAccount user) throws Exception
  {
    if (attachment instanceof LocalAttachment)
    {
      // The caller's object is changed: its ids are cleared before conversion.
      attachment.ids = null;
      return new FileAttachment((LocalAttachment) attachment,user);
    }
    else

      if (attachment instanceof NonDeskContact)
      {
        NonDeskContact contact=(NonDeskContact)attachment;
        // A contact without a source label converts from the contact itself; otherwise it converts
        // from its name and source label.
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
}
