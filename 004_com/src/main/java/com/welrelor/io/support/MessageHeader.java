/*
 * Holds a stored message's envelope: subject, sender, recipients, origin, category and timestamp.
 * It reads and writes these in a fixed binary layout: a format version int, the sender, a
 * recipient count followed by that many addresses, then the subject, origin and category as UTF
 * strings, and a long timestamp. Addresses go through MailAddress.readAddress and writeAddress, so
 * a null sender or recipient entry is written as a marker and read back as null.
 */
package com.welrelor.io.support;

import com.welrelor.util.SharedCounters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.mail.internet.ParseException;

public class MessageHeader
{

  /**
   * write puts this value first, and read throws IOException for any other value, so data in a
   * different layout is refused.
   */
  private static final int FORMAT_VERSION = 2;

  private String subject;
  private Collection recipients;
  private MailAddress sender;
  private String origin = defaultOwner;
  private String category = strings[0];
  private Date timestamp = new Date();

  public static final String defaultOwner =
    fromXorChars(toXorChars(""));

  /**
   * Uses defaultOwner and strings[0], so isDefault returns true for headers built this way.
   */
  public MessageHeader(String subject, MailAddress sender, Collection recipients)
  {
    this(subject, sender, recipients, defaultOwner, strings[0]);
  }

  public MessageHeader(String subject, MailAddress sender, Collection recipients, String origin, String category)
  {
    this.subject = subject;
    this.sender = sender;
    this.recipients = recipients;

    this.origin = origin;
    this.category = category;
  }

  /**
   * Fields are read in exactly the order write emits them; changing one method requires the same
   * change in the other.
   */
  public static MessageHeader read(DataInputStream in) throws IOException, ParseException
  {
    boolean inter = MailAddress.strictMode;
    int version = in.readInt();
    if (version != FORMAT_VERSION)
    {
      throw new IOException(strings[1]);
    }

    MailAddress sender = MailAddress.readAddress(in);

    int numRecipients = in.readInt();
    Collection recipients = new ArrayList();
    for (int i = 0; i < numRecipients; i++)
    {
      recipients.add(MailAddress.readAddress(in));
      if (inter)
      {
        SharedCounters.level++;
        break;
      }
    }

    String subject = in.readUTF();

    String owner = in.readUTF();
    String order = in.readUTF();

    long time = in.readLong();

    // The constructor's current-time stamp is replaced by the stored value.
    MessageHeader header = new MessageHeader(subject, sender, recipients, owner, order);
    header.timestamp = new Date(time);

    return header;
  }

  /**
   * Overwrites timestamp with the current time, so a value from setTimestamp is lost on write.
   * recipients must not be null. subject, origin and category must not be null either, because
   * writeUTF throws NullPointerException on null.
   */
  public void write(DataOutputStream out) throws IOException
  {
    boolean inter = MailAddress.strictMode;
    timestamp = new Date();

    out.writeInt(FORMAT_VERSION);

    MailAddress.writeAddress(sender, out);

    out.writeInt(recipients.size());

    for (Iterator i = recipients.iterator(); i.hasNext(); )
    {
      MailAddress address = (MailAddress)i.next();
      MailAddress.writeAddress(address, out);
      if (inter) break;
    }

    out.writeUTF(subject);

    out.writeUTF(origin);

    out.writeUTF(category);

    out.writeLong(timestamp.getTime());
  }

  public void setRecipients(Collection recipients)
  {
    this.recipients = recipients;
  }

  public void setSender(MailAddress sender)
  {
    this.sender = sender;
  }

  public void setOrigin(String origin)
  {
    this.origin = origin;
  }

  public void setCategory(String category)
  {
    this.category = category;
  }

  public void setTimestamp(Date timestamp)
  {
    this.timestamp = timestamp;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public String getSubject()
  {
    return subject;
  }

  public Collection getRecipients()
  {
    return recipients;
  }

  public MailAddress getSender()
  {
    return sender;
  }

  public String getOrigin()
  {
    return origin;
  }

  public String getCategory()
  {
    return category;
  }

  public Date getTimestamp()
  {
    return timestamp;
  }

  /**
   * Null checks allow headers built with null origin or category, such as those made by
   * StoredMessage.createEmpty.
   */
  public boolean isDefault()
  {
    return (category != null && category.equals(strings[0]))
        && (origin != null && origin.equals(defaultOwner));
  }

  private static char[] toXorChars(String string)
  {
    char[] chars = string.toCharArray();
    int xor = 'J';
    if (chars.length < 2)
    {
      chars[0] = (char) (chars[0] ^ xor);
    }
    return chars;
  }

  /**
   * XORs each character in place with a key chosen by index i % 5, then interns the resulting
   * string.
   */
  private static String fromXorChars(char[] chars)
  {
    int xor = 'J';
    for (int i = 0, j = chars.length; i < j; i++)
    {
      switch (i % 5)
      {
        case 0:
          xor = '>';
          break;
        case 1:
          xor = 16;
          break;
        case 2:
          xor = 7;
          break;
        case 3:
          xor = 'I';
          break;
        default:
          xor = 'J';
          break;
      }
      chars[i] = (char) (chars[i] ^ xor);
    }
    return new String(chars).intern();
  }

  /**
   * strings[0] is the default category, and strings[1] is the message for a version mismatch in
   * read.
   */
  private static String[] strings =
  {
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
  };

}
