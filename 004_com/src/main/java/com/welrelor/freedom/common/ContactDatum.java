/*
 * Holds a contact as a Hashtable of named string fields. getField returns an empty string for a
 * missing name, so callers test length instead of null. A photo is kept in slot 0 of the
 * attachments array, and the field names and icon paths come from constantStrings, which the
 * static initializer fills through toXorChars and decipherString.
 */
package com.welrelor.freedom.common;

import java.util.Hashtable;

public class ContactDatum
	extends Datum
	implements Attachable, AttachmentHolder, ContactFields
{
	protected Hashtable fields=new Hashtable();
	private	Attachment[] attachments;
	public Attachment[] getAttachments(){ return attachments; }
	public boolean isExternalizable(){ return true; }
	public void setAttachments(Attachment[] attachments){ this.attachments = attachments; }
	public ContactDatum()
	{
		super(constantStrings[1]);
		// Seeds the field that getEventDeliveryMode parses with "0", so parseInt has a number to
		// read on a new contact.
		setField(constantStrings[0],Integer.toString(0));
	}

	static public String getFullName(String firstName, String middleNames,
			String lastName)
	{
		StringBuffer fullName = new StringBuffer();
		boolean prependSpace = false;

		prependSpace = addNameBit(fullName, firstName, prependSpace);
		prependSpace = addNameBit(fullName, middleNames, prependSpace);
		prependSpace = addNameBit(fullName, lastName, prependSpace);

		return fullName.toString();
	}

	/**
	 * Returns whether the next part needs a leading space. Null or empty parts are skipped, so
	 * "Ann", null, "Lee" gives "Ann Lee" with one space, and three empty parts give "".
	 */
	final static private boolean addNameBit(StringBuffer fullName,
			String namePart, boolean prependSpace)
	{
		if (namePart != null && namePart.length() > 0)
		{
			if (prependSpace) fullName.append(' ');
			fullName.append(namePart);
			prependSpace = true;
		}

		return prependSpace;
	}
	public  String getDisplayName(String displayOption)
	{
		return getFullName(displayOption);
	}
	public  String getFullName()
	{
		return getFullName(constantStrings[8]);
	}
	private String getFullName(String displayOption)
	{
		// Passes the fields at constantStrings 2, 4 and 3 as first, middle and last name, in that
		// order.
		return getFullName(getField(constantStrings[2]), getField(constantStrings[4]),
				getField(constantStrings[3]));
	}
	public  String getIconResourcePath()
	{
		return isFreedomUser()?constantStrings[7]:constantStrings[6];
	}
	public boolean isFreedomUser(){ return getField(constantStrings[5]).length() > 0; }
	/**
	 * Null or empty values are ignored and do not remove an entry that is already there, so this
	 * cannot clear a field. setForcedField stores an empty string, and only null is refused.
	 */
	public void setField(String name, String value)
	{
		if (value != null && value.length() > 0)
			fields.put(name, value);
	}

	public void setForcedField(String name, String value)
	{
		if (value != null)
			fields.put(name, value);
	}
	public boolean hasField(String key){ return getField(key).length() > 0; }
	public String getField(String name)
	{
		String value=(String) fields.get(name);
		if (value == null)
			value="";
		return value;
	}
	public Hashtable getFields(){ return fields; }

	public long getImageId()
	{
		if (attachments != null)
		{
			// Expects slot 0 to hold the FileAttachment that setImage puts there. If attachments
			// is non-null, slot 0 must be filled with a FileAttachment or the cast cannot succeed.
			FileAttachment attach=(FileAttachment) attachments[0];
			return attach.id;
			} else {
				return 0;
			}
	}

	public String getImagePath()
	{
		if (attachments != null)
		{
			FileAttachment attach=(FileAttachment) attachments[0];
			return attach.filePath;
			} else {
			return null;
		}
	}

	public boolean hasImage(){ return getImagePath() != null; }

	public void setImage(FileDatum image)
	{
		// A null image drops the whole attachments array, not just slot 0.
		if (image == null)
		{
			attachments = null;
			return;
			}
	 	// Reuses an existing array and overwrites only slot 0, so any other slots stay as they
	 	// were.
	 	if (attachments == null) attachments = new Attachment[1];
		attachments[0] = new FileAttachment(image);

	}

	public int getEventDeliveryMode()
	{
		return Integer.parseInt(getField(constantStrings[0]));
	}

	public boolean isPersonalContact()
	{
		return getField(constantStrings[5]).length() > 0;
	}

	public static final String rootNameGroup;
 	public static final String serviceName;	
	private static String[] constantStrings;

	static {
		rootNameGroup=decipherString(toXorChars(""));
		serviceName = decipherString(toXorChars(""));

		constantStrings = new String[] {
				decipherString(toXorChars(""))
			,	decipherString(toXorChars(""))
			,	decipherString(toXorChars(""))
			,	decipherString(toXorChars(""))
			,	decipherString(toXorChars(""))
			,	decipherString(toXorChars(""))
			,	decipherString(toXorChars(""))
			,	decipherString(toXorChars(""))
			,	decipherString(toXorChars(""))
		};
	}
	private static char[] toXorChars(String keyString) {
		char[] chars = keyString.toCharArray();
		if (chars.length < 2 ) chars[0] ^= 0x39;

		return chars;
	}
	private static String decipherString(char[] chars) {
		// rather simple, yet not too complex, XOR algorithm
		char[] charList = chars;
		for (int i = 0, y = charList.length; i < y; i++)
		{
			char key;
			switch (i%5) {
				case 0: key = 'E'; break;
				case 1: key = 'B'; break;
				case 2: key = 'i'; break;
				case 3: key = 'V'; break;
				default: key = '9'; break;
			}
			charList[i] = (char) (chars[i] ^ key);
		}
		return new String(charList).intern();
	}
}
