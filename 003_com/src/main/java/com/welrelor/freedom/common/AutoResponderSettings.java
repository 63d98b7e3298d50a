/*
 * Auto-reply settings, stored as a tagged map string: subject, text, a mode, an optional date
 * range, a sent-to-me flag and addresses never to answer. readFromString and writeToString share
 * the keys array, so a written string reads back into the same values. isEnabled(String) combines
 * the mode check with the address exclusions.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.StringSerializable;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TaggedListCodec;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AutoResponderSettings implements StringSerializable, Serializable {

	public static final int MODE_DISABLED = 0;
	public static final int MODE_ENABLED = 1;
	public static final int MODE_DATERANGE = 2;

	/**
	 * Milliseconds since the epoch; the range test includes both ends.
	 */
	public long begin; // if mode=2
	public long end; // if mode=2
	public String subject;
	public String text;
	public int mode;
	public boolean onlyIfSentToMe;
	public Set doNotSendAddresses;

	private static String[] keys = {
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars(""))
	};

	/**
	 * Starts disabled, with an empty subject and text and a zero-length range at the current time.
	 */
	public AutoResponderSettings() {
		begin = end = System.currentTimeMillis();
		doNotSendAddresses = new TreeSet();
		subject = text = "";
	}
	
	public AutoResponderSettings(String in) throws Exception {
		doNotSendAddresses = new TreeSet();
		readFromString(in);
	}

	/**
	 * Every key must be present: a missing time or mode value makes the parse throw. Addresses are
	 * lowercased and added to the existing set, which is not cleared first.
	 */
	public void readFromString(String fullData) throws Exception {
		Map m = TaggedListCodec.toMap(fullData);
		begin = Long.parseLong((String)m.get(keys[6]));
		end = Long.parseLong((String)m.get(keys[2]));
		subject = (String)m.get(keys[1]);
		text = (String)m.get(keys[0]);
		mode = Integer.parseInt((String)m.get(keys[5]));
		onlyIfSentToMe = Boolean.valueOf((String)m.get(keys[4])).booleanValue();
		// The exclusion list is itself a tagged list, stored as one value in the map.
		for (Iterator y = TaggedListCodec.entries(
			(String)m.get(keys[3])); y.hasNext();)
		{
			doNotSendAddresses.add(((String)y.next()).toLowerCase());
		}
	}

	public String writeToString() throws Exception {
		Map m = new HashMap();
		m.put(keys[6], Long.toString(begin));
		m.put(keys[2], Long.toString(end));
		m.put(keys[1], subject);
		m.put(keys[0], text);
		m.put(keys[5], Integer.toString(mode));
		m.put(keys[4], Boolean.toString(onlyIfSentToMe));
	
		// nullToEmpty stores an empty string if the codec returns null, so the nested entry is
		// always written for readFromString.
		String s = TaggedListCodec.addAll(null, doNotSendAddresses, false);
		m.put(keys[3], StringUtils.nullToEmpty(s));
		return TaggedListCodec.putAll(null, m);
	}

	/**
	 * Only the sender is lowercased here, since addresses read from a string are already
	 * lowercase. Any excluded address that matches suppresses the reply. senderEmailAddress must
	 * be non-null.
	 */
	public boolean isEnabled(String senderEmailAddress) {
		if (isEnabled()) {
			for (Iterator u = doNotSendAddresses.iterator(); u.hasNext();) {
				String ea = ((String)u.next());
				if (StringUtils.matchesQualifiedName(
					senderEmailAddress.toLowerCase(), ea, '@'))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * MODE_DISABLED and any unknown value return false.
	 */
	private boolean isEnabled() {
		switch (mode) {
			case MODE_ENABLED:
				return true;
			case MODE_DATERANGE:
				long now = System.currentTimeMillis();
				return now >= begin && now <= end;
			default:
				return false;
		}
	}

	private static char[] toScrambledChars(String chars) {
		char[] ar = chars.toCharArray();
		if (ar.length < 2) {
			ar[0] = (char)(ar[0] ^ 5);
		}
		return ar;
	}

	/**
	 * XORs each char with a mask chosen by position modulo 5 (109, 2, 51, 11, 5), then interns the
	 * result; toScrambledChars XORs a one-character input with 5 first.
	 */
	private static String unscrambleToString(char[] chars) {
		char[] r = chars;
		char mask;
		int len = r.length;
		for (int i = 0 ; i < len ; i++) {
			char c = r[i];
			switch (i % 5) {
				case 0:
					mask = 109;
					break;
				case 1:
					mask = 2;
					break;
				case 2:
					mask = 51;
					break;
				case 3:
					mask = 11;
					break;
				default:
					mask = 5;
					break;
			}
			c = (char)(c ^ mask);
			r[i] = c;
		}
		return new String(r).intern();
	}

}
