package com.welrelor.freedom.common;

import java.io.Serializable;

/**
 * This datum denoted the representation of an attachment.
 */
public class Attachment implements Serializable {

	/**
	 * The ID of the object (if applicable).
	 */
	public long id;

	/**
	 * The ID path of the attachment's datum.
	 */
	public long[] idPath;

	/**
	 * The name of this attachment.
	 */
	public String name;

	/**
	 * The datum name of this attachment.
	 */
	public String datumName;

	/**
	 * The content ID of this attachment for referencing from
	 * HTML pages. (optional)
	 */
	public String cid;

	/**
	 * The charset if it is a mime part of type text.
	 */
	public String charset;

	/**
	 * This attachment's service.
	 */
	public static final String serviceName = decodeString(decodeChars(""));

	/**
	 * Creates a new instance of Attachment.
	 * @param id ID of the attachment's object
	 * @param name name of this attachment
	 * @param datumName datum name of this attachment
	 */
	public Attachment(long id, String name, String datumName) {
		this.id = id;
		this.name = name;
		this.datumName = datumName;
	}

	/**
	 * Creates a new Attachment from the provided datum.
	 * @param datum the datum to be included as an attachment
	 */
	public Attachment(Datum datum) {
		this.id = 0;
		this.name = this.datumName = datum.getName();
		this.idPath = datum.getIdPath();
    }

	/**
	 * Returns the icon resource path of this attachment.
	 * @return an icon resource path
	 */
	public String getIconResourcePath() {
		return iconPath;
	}

	/**
	 * Returns true if this Attachment is visible.
	 * @return true by default
	 */
	public boolean isVisible() {
		return true;
	}

	private static String iconPath = decodeString(decodeChars(""));

	private static char[] decodeChars(String data) {
		char[] chars = data.toCharArray();

		if (chars.length < 2) {
			chars[0] ^= 'H';
		}

		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0, max = chars.length; i < max; ++i) {
			int key;
			switch (i % 5) {
				case 0: {
					key = '!';
					break;
				}

				case 1: {
					key = 'o';
					break;
				}

				case 2: {
					key = '[';
					break;
				}

				case 3: {
					key = '2';
					break;
				}

				default: {
					key = 'H';
					break;
				}

			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

}
