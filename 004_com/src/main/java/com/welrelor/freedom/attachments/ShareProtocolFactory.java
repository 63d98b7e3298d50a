/*
 * Maps a numeric kind code to a new attachment handler record through one shared factory instance;
 * codes 1 to 3 pick the contact, file or calendar handler, and any other code throws with the code
 * appended to a stored message.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.TypedRecord;
import com.welrelor.freedom.query.CalendarAttachmentHandler;
import com.welrelor.freedom.query.ContactAttachmentHandler;
import com.welrelor.freedom.query.FileAttachmentHandler;
import com.welrelor.freedom.persistence.DbBase;

public class ShareProtocolFactory extends DbBase {
	public static final int TYPE_CONTACT = 1;
	public static final int TYPE_FILE = 2;
	public static final int TYPE_CALENDAR = 3;

	private static String[] strings = {decodeChars(toKeyChars("")),
		decodeChars(toKeyChars(""))
	};
	
	private ShareProtocolFactory() {}
	
	/**
	 * Created eagerly when the class loads, and the private constructor keeps other code from
	 * making more instances.
	 */
	private static ShareProtocolFactory instance = new ShareProtocolFactory();
	
	public static ShareProtocolFactory getInstance() {
		return instance;
	}

	/**
	 * Each call builds a new handler, so callers never share one; for example, createRecord(2)
	 * returns a new FileAttachmentHandler.
	 */
	public TypedRecord createRecord(int flags) throws Exception {
		switch (flags) {
			case TYPE_CONTACT:
				return new ContactAttachmentHandler();
			case TYPE_FILE:
				return new FileAttachmentHandler();
			case TYPE_CALENDAR:
				return new CalendarAttachmentHandler();
			default:
				throw new Exception(strings[1] + flags);
		}
	}
	
	public String getName() {
		return strings[0];
	}

	private static char[] toKeyChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 48;
		}
		return chars;
	}

	/**
	 * XORs each char in place with one of five keys chosen by its index mod 5, then interns the
	 * resulting string.
	 */
	private static String decodeChars(final char[] chars) {
		for (int i = 0, length; i < (length = chars.length); ++i) {
			switch (i % 5) {
				case 0: chars[i] ^= 88; break;
				case 1: chars[i] ^= 61; break;
				case 2: chars[i] ^= 94; break;
				case 3: chars[i] ^= 48; break;
				default: chars[i] ^= 48;
			}
		}
		return new String(chars).intern();
	}
}
