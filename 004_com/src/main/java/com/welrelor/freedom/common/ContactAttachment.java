/*
 * Wraps either a vCard file or a contact as an attachment and leaves construction to Attachment.
 * Every instance shares one icon path, built once in the static initializer by passing a string
 * through decodeChars and then decodeString.
 */
package com.welrelor.freedom.common;

public class ContactAttachment extends Attachment
{
	private String vcfPath;

	public ContactAttachment(FileDatum theVCard)
	{
		super(theVCard);
		// Only this constructor records a vCard path, so getVcfPath returns null for attachments
		// built from a ContactDatum or from an id and names.
		this.vcfPath=theVCard.getFilePath();
	}

	public ContactAttachment(ContactDatum contact)
	{
		super(contact);
	}

	public ContactAttachment(long id, String name, String datumName)
	{
		super(id, name, datumName);
	}
	
	private static String iconPath;
	public String getIconResourcePath() { return iconPath; }
	public String getVcfPath() { return vcfPath; }

	static {
		iconPath = decodeString(decodeChars(""));
	}
	private static char[] decodeChars(String keyString) {
		char[] chars = keyString.toCharArray();
		if (chars.length < 2 ) chars[0] ^= 0x25;
		return chars;
	}
	/**
	 * XORs each char in place with one of five key chars picked by index mod 5, then interns the
	 * resulting string.
	 */
	private static String decodeString(char[] chars) {
		// rather simple, yet not too complex, XOR algorithm
		char[] charList = chars;
		for (int i = 0, y = charList.length; i < y; i++)
		{
			char key;
			switch (i%5) {
				case 0: key = '4'; break;
				case 1: key = '%'; break;
				case 2: key = 'W'; break;
				case 3: key = 'P'; break;
				default: key = '%'; break;
			}
			charList[i] = (char) (chars[i] ^ key);
		}
		return new String(charList).intern();
	}
}
