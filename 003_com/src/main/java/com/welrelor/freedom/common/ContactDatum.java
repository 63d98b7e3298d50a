/*
 * Holds a contact as named string fields in a Hashtable, plus an attachment array whose first slot
 * carries the contact's image. Field names come from a private strings table. The display name is
 * built by joining the first, middle and last name fields with spaces. Icon choice and user checks
 * both depend on whether one particular field is non-empty.
 */
package com.welrelor.freedom.common;

import java.util.Hashtable;

public class ContactDatum extends Datum implements Attachable, AttachmentHolder, ContactFields {
	
  ////////////////////Attachments
  private Attachment[] attachments;
  public Attachment[] getAttachments() { 
    return attachments;
  }
  public boolean isExternalizable() {
    return true;
  }
  public void setAttachments( Attachment[] attachments ) {
    this.attachments = attachments;
  }

  

  /**
   * Create a ContactDatum whose event delivery mode field is set to 0.
   */
  public ContactDatum() {
    super(strings[1]);
    // Seeds the delivery-mode field with "0" so getEventDeliveryMode has a number to parse on a
    // fresh contact.
    setField(strings[0], Integer.toString( 0 ));
  }

  /**
   * Skips null and empty parts and puts single spaces between the rest. For example, ("Ann", "",
   * "Lee") gives "Ann Lee", and all-empty input gives "".
   */
  public static String getFullName(String first, String middle, String last) {
    StringBuffer buf = new StringBuffer();
    boolean needSpace = false;

    needSpace = addNameBit( buf, first, needSpace );
    needSpace = addNameBit( buf, middle, needSpace );
    needSpace = addNameBit( buf, last, needSpace );

    return buf.toString();
  }

  /**
   * Returns true once any part has been appended, so each later part gets one leading space.
   */
  private static boolean addNameBit( StringBuffer buf, String part, boolean needSpace ) {
    if (part!=null && part.length()>0) {
      if (needSpace) buf.append( ' ' );
      needSpace=true;

      buf.append(part);
    }

    return needSpace;
  }

  public String getDisplayName(String locale) {
    return getFullName( locale );
  }

  public String getFullName() {
    return getFullName( strings[5] );
  }

  /**
   * The argument is ignored, so the result is the same for every locale.
   */
  private String getFullName(String STRING_USE) {
    return getFullName(getField(strings[8]), getField(strings[6]), getField(strings[7]));
  }

  /**
   * Get the path to the icon resource describing the Contact Datum.
   *
   * @return java.lang.String
   */
  public String getIconResourcePath() {
    if (isFreedomUser()) {
      return strings[2];
    } else {
      return strings[3];
    }
  }


  public boolean isFreedomUser() {
    // Uses the same test as isPersonalContact: the field is non-empty.
    return getField(strings[4]).length() > 0;
  }

  /**
   * Unlike setField, stores the value even when it is empty.
   *
   * @param name java.lang.String
   * @param value java.lang.String
   */
  public void setForcedField(String name, String value) {
    // Only null is ignored here, so an empty string replaces any stored value. By contrast,
    // setField skips empty values, so it can never clear a field.
    if (value!=null) {
      fields.put(name, value);
    }
  }

  public void setField(String name, String value) {
    if (value!=null && value.length()>0) {
      fields.put(name, value);
    }
  }

  public boolean hasField(String name) {
    return(getField(name).length() > 0);
  }

  public String getField(String name) {
    // Missing fields read as "", which lets hasField and isFreedomUser call length() without a
    // null check.
    String val = (String) fields.get(name);
    if (val==null) {
      val="";
    }
    return val;
  }

  protected Hashtable fields = new Hashtable();

  /**
   * Returns the live table, so changes made through it alter this contact directly.
   */
  public Hashtable getFields() {
    return fields;
  }


  //////////////////// IMAGE

  public long getImageId() {
    if (attachments != null) {
      // Relies on slot 0 holding a FileAttachment, which setImage ensures whenever it creates or
      // fills that slot.
      return ((FileAttachment) attachments[0]).id;
    } else {
      return 0;
    }
  }

  public String getImagePath() {
    if (attachments != null) {
      return ((FileAttachment) attachments[0]).filePath;
    } else {
      return null;
    }
  }

  public boolean hasImage() {
    return(getImagePath() != null);
  }

  public void setImage(FileDatum image) {
    // Passing null drops the whole attachment array, not just the image.
    if (image==null) {
      this.attachments = null;
      return;
    }
    if (attachments == null) {
      // Creates a one-slot array only when none exists; with an existing array only slot 0 is
      // replaced.
      attachments = new Attachment[]{null};
    }
    attachments[0] = new FileAttachment(image);
  }

  public int getEventDeliveryMode() {
    // Parses the stored text, so a value forced to be empty or non-numeric makes parseInt throw
    // NumberFormatException.
    return Integer.parseInt( getField( strings[0] ) );
  }

  public boolean isPersonalContact() {
    return getField(strings[4]).length() > 0;
  }

  public static final String serviceName = unscrambleString(toScrambledChars(""));
  public static final String rootNameGroup = unscrambleString(toScrambledChars(""));

  private static String[] strings = {
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars(""))
  };

  private static char[] toScrambledChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= '\'';
    }
    return chars;
  }


  /**
   * XORs each character with a key picked by its index modulo 5, then returns the interned string.
   */
  private static String unscrambleString(char[] chars) {
    for (int i = 0; i < chars.length; ++i) {
      switch (i % 5) {
        case 1:
          chars[i] ^= '|';
          break;
        case 2:
          chars[i] ^= 'r';
          break;
        case 3:
          chars[i] ^= '|';
          break;
        case 4:
          chars[i] ^= 39;
          break;
        case 0:
        default:
          chars[i] ^= '`';
          break;
      }
    }
    return (new String(chars)).intern();
  }
}
