package com.welrelor.freedom.common;

import com.welrelor.util.StringSerializable;
import com.welrelor.util.TagCodec;
import com.welrelor.util.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the settings of a user's autoresponder.
 */
public class AutoResponderSettings  implements StringSerializable, Serializable {

	/**
	 * If in daterange mode: the start date.
	 */
	public long begin;

	/**
	 * If in daterange mode: the end date.
	 */
	public long end;

	/**
	 * The subject of the autoreply email.
	 */
	public String subject;

	/**
	 * The text of the autoreply email.
	 */
	public String text;

	/**
	 * The mode in which the autoresponder operates.
	 * <ul>
	 * <li>MODE_DISABLED: the auto-reply feature is disabled
	 * <li>MODE_ENABLED: the auto-reply feature is enabled
	 * <li>MODE_DATERANGE: the auto-reply feature is enabled between
	 * <code>begin</code> and <code>end</code>
	 * </ul>
	 */
	public int mode;

	/**
	 * The addresses that get no autoreply mails.
	 */
	public Set doNotSendAddresses = new TreeSet();

	/**
	 * Whether to reply only to messages sent to this user.
	 */
	public boolean onlyIfSentToMe;

	/**
	 * The mode used to turn off autoresponders.
	 */
	public static final int MODE_DISABLED = 0;

	/**
	 * The mode for an enabled autoresponder.
	 */
	public static final int MODE_ENABLED = 1;

	/**
	 * The mode used to enable autoreponders in date-ranges.
	 */
	public static final int MODE_DATERANGE = 2;

	/**
	 * Creates a default autoresponder object.
	 */
	public AutoResponderSettings() {
		begin = end = System.currentTimeMillis();
		text = "";
		subject = "";
	}

	/**
	 * Creates the settings from their string representation.
	 * @param serial the string representation
	 * @exception Exception on error
	 */
	public AutoResponderSettings(String serial)
		throws Exception {

		readFromString(serial);
	}

	public void readFromString(String serial) throws Exception {
		Map tab = TagCodec.toMap(serial);

		begin = Long.parseLong((String)tab.get(strings[4]));
		end = Long.parseLong((String)tab.get(strings[2]));
		subject = (String)tab.get(strings[6]);
		text = (String)tab.get(strings[0]);
		mode = Integer.parseInt((String)tab.get(strings[5]));
		onlyIfSentToMe = Boolean.valueOf((String)tab.get(strings[3])).booleanValue();

		for (Iterator i = TagCodec.iterate((String)tab.get(strings[1])); i.hasNext(); ) {
			doNotSendAddresses.add(((String)i.next()).toLowerCase());
		}

	}

	public String writeToString()
		throws Exception {

		Map tab = new HashMap();

		tab.put(strings[4], Long.toString(begin));
		tab.put(strings[2], Long.toString(end));
		tab.put(strings[6], subject);
		tab.put(strings[0], text);
		tab.put(strings[5], Integer.toString(mode));
		tab.put(strings[3], Boolean.toString(onlyIfSentToMe));

		String al = TagCodec.addAll(null, doNotSendAddresses, false);

		tab.put(strings[1], TextUtils.nullToEmpty(al));

		return TagCodec.putAll(null, tab);
	}

	private static String[] strings = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))
	};

	private static char[] decodeChars(String data) {
		char[] chars = data.toCharArray();

		if (chars.length < 2) {
			chars[0] ^= '\u000f';
		}

		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0, max = chars.length; i < max; ++i) {
			int key;
			switch (i % 5) {
				case 0: {
					key = 'p';
					break;
				}

				case 1: {
					key = '5';
					break;
				}

				case 2: {
					key = 0x7f;
					break;
				}

				case 3: {
					key = 'M';
					break;
				}

				default: {
					key = '\u000f';
					break;
				}

			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

	/**
	 * Determines whether an autoreply mail for the specified sender
	 * may be sent.
	 * @param sender the email address of the sender
	 * @return true if the autoresponder is enabled and the
	 * sender does not match an entry in <code>doNotSendAddresses</code>
	 */
	public boolean isEnabled(String sender) {
		if (!isEnabled()) {
			return false;
		}

		for (Iterator i = doNotSendAddresses.iterator(); i.hasNext(); ) {
			String test = (String)i.next();

			if (TextUtils.matchesQualifiedName(
					sender.toLowerCase(), test, '@')) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks if this autoresponder is currently enabled.
	 */
	private boolean isEnabled() {

		switch (mode) {
			case MODE_ENABLED: {
				return true;
			}

			// Check daterange

			case MODE_DATERANGE: {
				long now = System.currentTimeMillis();

				if (now >= begin && now <= end) {
					return true;
				}

				break;
			}

		}

		return false;
	}

}
