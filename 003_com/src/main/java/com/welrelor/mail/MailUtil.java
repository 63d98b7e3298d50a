/*
 * Static helpers for e-mail addresses and message headers: splitting an address at '@', parsing
 * one address or a list into InternetAddress objects, reading a header's first value, mapping a
 * priority header to 1..5, stripping a dot-and-six-digit date suffix, decoding encoded header
 * text, and folding or unfolding header lines. The static string table, address pattern and
 * priority map are built once at class load and read by getPriority, removeExpiredDateSuffix,
 * decodeHeader, foldHeader and unfoldHeader. The methods after indexOfAnyFrom expose the same
 * behaviour under other names, except domainOrNull, which goes through getHostname.
 */
package com.welrelor.mail;

import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

public class MailUtil {
	/**
	 * getPriority returns PRIORITY_3 when the header is missing or blank and clamps digit-derived
	 * values into PRIORITY_1..PRIORITY_5.
	 */
	public static final int PRIORITY_1 = 1;
	public static final int PRIORITY_2 = 2;
	public static final int PRIORITY_3 = 3;
	public static final int PRIORITY_4 = 4;
	public static final int PRIORITY_5 = 5;
	
	/**
	 * Used only by parseAddress as a fallback when strict parsing of the whole input fails.
	 */
	private static Pattern addressPattern;
	/**
	 * getPriority looks values up after trim and toLowerCase, so only lower-case keys without
	 * surrounding blanks can ever match.
	 */
	private static Map priorityMap;
	public static int guard;
	/**
	 * Index roles: 0 is the line break foldHeader inserts and the character set unfoldHeader
	 * searches; 1 the SimpleDateFormat pattern for the date suffix; 2 the priority header name; 5
	 * and 3 the start and end markers decodeHeader scans for; 4 the replacement for spaces; 6 the
	 * marker that triggers entity unescaping.
	 */
	private static String[] strings = {decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
			decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars(""))};
	
	static {
		addressPattern = Pattern.compile(decodeXorChars(toXorChars("")));
		
		priorityMap = new HashMap();
		priorityMap.put(decodeXorChars(toXorChars("")), new Integer(MailUtil.PRIORITY_1));
		priorityMap.put(decodeXorChars(toXorChars("")), new Integer(MailUtil.PRIORITY_2));
		priorityMap.put(decodeXorChars(toXorChars("")), new Integer(MailUtil.PRIORITY_3));
		priorityMap.put(decodeXorChars(toXorChars("")), new Integer(MailUtil.PRIORITY_4));
		priorityMap.put(decodeXorChars(toXorChars("")), new Integer(MailUtil.PRIORITY_5));
	}
	
	/**
	 * Returns the trimmed text after the first '@', "" for "a@", and null for null or text without
	 * '@'.
	 */
	public static String getDomain(String address) {
		return MailUtil.substringAfter(address, '@');
	}
	
	public static String getLocalPart(String address) {
		return MailUtil.substringBefore(address, '@');
	}
	
	/**
	 * The separator is an int so a char code can be passed; the result is trimmed and is null when
	 * the separator is absent.
	 */
	public static String substringBefore(final String str, final int separator) {
		if (str == null) {
			return null;
		}
		
		int i = str.indexOf(separator);
		
		if (i >= 0) {
			return str.substring(0, i).trim();
		}
		
		return null;
	}
	
	public static String substringAfter(final String str, final int separator) {
		if (str == null) {
			return null;
		}
		
		int i = str.indexOf(separator);
		
		if (i >= 0) {
			return str.substring(i + 1).trim();
		}
		
		return null;
	}
	
	/**
	 * Parses strictly and returns the first address, ignoring any others; returns null when
	 * nothing parses or the input yields no addresses.
	 */
	public static InternetAddress parseAddress(final String address) {
		InternetAddress[] addresses = null;
		
		try {
			addresses = InternetAddress.parse(address);
		}
		catch (AddressException e) {
			Log.logErrorAtLevel(2, e);
		}
		
		// The regex fallback runs only when parse threw, so a successful but empty parse returns
		// null without trying it.
		if (addresses == null) {
			try {
				Matcher m = addressPattern.matcher(address);
				if (m.find()) {
					addresses = InternetAddress.parse(m.group());
				}
			}
			catch (Exception e) {
				Log.logErrorAtLevel(2, e);
			}
		}
		
		return (addresses == null || addresses.length == 0) ? null : addresses[0];
	}
	
	/**
	 * Splits by hand instead of relying on InternetAddress.parse so a comma inside a display name
	 * does not split. Example "Doe, John <j@x>; k@y": the first comma comes before any '@' or '>'
	 * and becomes a space, the ';' ends "Doe  John <j@x>", and " k@y" is left for the end. Each
	 * piece is built non-strictly; an AddressException propagates to the caller.
	 */
	public static InternetAddress[] parseAddressList(final String addrs) throws Exception {
		boolean addressSeen = false;
		ArrayList list = new ArrayList();
		String addr;
		StringBuffer buf = new StringBuffer();
		
		char c;
		for (int pos = 0; pos < addrs.length(); pos++) {
			switch (c = addrs.charAt(pos)) {
			case ',':
				// a comma only separates addresses once an address part was seen, otherwise it belongs to a display name
				if (addressSeen) {
					addr = buf.toString();
					if (addr.trim().length() > 0) {
						list.add(addr);
					}
					
					addressSeen = false;
					buf.setLength(0);
				}
				else {
					buf.append(' ');
				}
				break;
			// A semicolon always ends the current address, whether or not an address part was
			// seen.
			case ';':
				addr = buf.toString();
				if (addr.trim().length() > 0) {
					list.add(addr);
				}
				
				addressSeen = false;
				buf.setLength(0);
				break;
			case '>':
			case '@':
				addressSeen = true;
				buf.append(c);
				break;
			default:
				buf.append(c);
			}
		}
		
		// The last piece is added without the trim check used at separators.
		if (buf.length() > 0) {
			list.add(buf.toString());
		}
		
		InternetAddress[] a = new InternetAddress[list.size()];
		for (int i = 0; i < a.length; i++) {
			addr = (String)list.get(i);
			a[i] = new InternetAddress(addr, false);
		}
		
		return a;
	}
	
	/**
	 * Always returns two entries, untrimmed: "user@" gives {"user", ""} and "host" gives {"host",
	 * ""}.
	 */
	public static String[] splitAtSign(final String eMailaddress) {
		String[] retStr = new String[2];
		int atSign = eMailaddress.indexOf('@');
		
		if (atSign == -1) {
			retStr[0] = eMailaddress;
			retStr[1] = "";
		}
		else {
			retStr[0] = eMailaddress.substring(0, atSign);
			
			if (atSign + 1 < eMailaddress.length()) {
				retStr[1] = eMailaddress.substring(atSign + 1);
			}
			else {
				retStr[1] = "";
			}
		}
		
		return retStr;
	}
	
	/**
	 * Returns only the first value when a header occurs more than once, or null when it is absent.
	 */
	public static String getHeaderValue(final Message msg, final String headerName) throws MessagingException {
		String[] headers = msg.getHeader(headerName);
		if (headers != null && headers.length > 0) {
			return headers[0];
		}
		
		return null;
	}
	
	/**
	 * A value found in priorityMap is returned directly; otherwise the first character's digit
	 * value is clamped, so "2 (high)" gives 2, "9" gives 5 and "x" (120 - 48 = 72) gives 5.
	 */
	public static int getPriority(final Message msg) throws MessagingException {
		int prio = MailUtil.PRIORITY_3;
		String val = MailUtil.getHeaderValue(msg, strings[2]);
		
		if (val != null) {
			val = val.trim().toLowerCase();
			if (val.length() > 0) {
				Integer priority = (Integer)MailUtil.priorityMap.get(val);
				
				if (priority != null) {
					return priority;
				}
				
				prio = val.charAt(0) - 0x30;
				if (prio < MailUtil.PRIORITY_1) {
					prio = MailUtil.PRIORITY_1;
				}
				if (prio > MailUtil.PRIORITY_5) {
					prio = MailUtil.PRIORITY_5;
				}
			}
		}
		
		return prio;
	}
	
	/**
	 * Needs more than seven characters with a '.' seven from the end followed by six digits;
	 * "box.123456" becomes "box" when the date has not passed or checkExpirationDate is false,
	 * null when it has passed, and unchanged when the digits do not parse.
	 */
	public static String removeExpiredDateSuffix(String mailPart, final boolean checkExpirationDate) {
		boolean allDigits = false;
		int length = mailPart.length();
		
		if (length > 7 && mailPart.charAt(length - 7) == 0x2e) {
			allDigits = true;
			
			for (int i = length - 6; i < length && allDigits; i++) {
				if (Character.isDigit(mailPart.charAt(i)) == false) {
					allDigits = false;
				}
			}
			
			if (allDigits) {
				Date validUntil = null;
				
				try {
					validUntil = (new SimpleDateFormat(strings[1])).parse(mailPart.substring(length - 6, length));
					if (validUntil == null) {
						return mailPart;
					}
					
					Calendar cal = new GregorianCalendar();
					cal.setTime(validUntil);
					// Moves the time to 23:59 so the suffix day itself still counts as valid until
					// late that evening.
					cal.set(Calendar.HOUR_OF_DAY, 23);
					cal.set(Calendar.MINUTE, 59);
					
					if (!checkExpirationDate || cal.getTime().getTime() > System.currentTimeMillis()) {
						mailPart = mailPart.substring(0, length - 7);
					}
					else {
						return null;
					}
				}
				catch (ParseException e) {
					return mailPart;
				}
			}
		}
		
		return mailPart;
	}
	
	/**
	 * Decodes once with MimeUtility, then repeatedly decodes embedded segments that the first pass
	 * left untouched.
	 */
	public static String decodeHeader(String encodedHeader) throws Exception {
		String returnVal = MimeUtility.decodeText(encodedHeader);
		
		// A result that still starts with the start marker and contains spaces is decoded again
		// after replacing those spaces with strings[4].
		if (returnVal.startsWith(strings[5]) && returnVal.indexOf(' ') != -1) {
			returnVal = MimeUtility.decodeText(StringUtils.replaceAll2(returnVal, " ", strings[4]));
		}
		
		while (true) {
			int encStart = returnVal.indexOf(strings[5]);
			if (encStart == -1)
				break;
			
			// The search skips two characters past the start marker, then needs two more '?'
			// before looking for the end marker.
			int encType = returnVal.indexOf('?', encStart + 2);
			if (encType == -1)
				break;
			
			int data = returnVal.indexOf('?', encType + 1);
			if (data == -1)
				break;
			
			int encEnd = returnVal.indexOf(strings[3], data + 1);
			if (encEnd == -1)
				break;
			
			// The +2 takes in the end marker, so strings[3] is expected to be two characters long.
			String originalEncoding = returnVal.substring(encStart, encEnd + 2);
			String decoded = MimeUtility.decodeText(originalEncoding);
			// Stopping when decoding changes nothing keeps the loop from finding the same segment
			// forever.
			if (originalEncoding.equals(decoded))
				break;
			
			returnVal = returnVal.substring(0, encStart) + decoded + returnVal.substring(encEnd + 2);
		}
		
		// Numeric character entities are unescaped only when the strings[6] marker appears.
		if (returnVal.indexOf(strings[6]) != -1) {
			returnVal = StringUtils.unescapeNumericEntities(returnVal);
		}
		
		return returnVal;
	}
	
	/**
	 * Trailing spaces, tabs, CR and LF are removed first; a line that then fits in 76 columns
	 * after spaceAtStartOfLine is returned as is.
	 */
	public static String foldHeader(int spaceAtStartOfLine, String line) {
		int endIndex = line.length() - 1;
		
		while (endIndex >= 0) {
			char c = line.charAt(endIndex);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				break;
			}
			
			endIndex--;
		}
		
		if (endIndex != line.length() - 1) {
			line = line.substring(0, endIndex + 1);
		}
		
		if (spaceAtStartOfLine + line.length() <= 76) {
			return line;
		}
		
		StringBuffer ret = new StringBuffer(line.length() + 4);
		char lastC = 0;
		
		// Breaks at the last whitespace that starts a whitespace run within column 76, or at the
		// first one beyond it if none comes earlier. Example: offset 10, an 80-character line with
		// spaces at 30 and 70: the scan stops at index 67 (column 77) with 30 found, so 30
		// characters, strings[0] and ' ' are emitted and the 49 left fit.
		while (spaceAtStartOfLine + line.length() > 76) {
			int foundBreak = -1;
			
			for (int i = 0; i < line.length(); i++) {
				if (foundBreak != -1 && spaceAtStartOfLine + i > 76)
					break;
				char c = line.charAt(i);
				if ((c == ' ' || c == '\t') && lastC != ' ' && lastC != '\t') {
					foundBreak = i;
				}
				
				lastC = c;
			}
			
			// Text with no usable whitespace is appended unbroken, even if longer than 76 columns.
			if (foundBreak == -1) {
				ret.append(line);
				line = "";
				spaceAtStartOfLine = 0;
				break;
			}
			
			ret.append(line.substring(0, foundBreak));
			ret.append(strings[0]);
			
			// The whitespace character moves to the start of the continuation line, and lastC
			// keeps a following blank from becoming the next break.
			lastC = line.charAt(foundBreak);
			ret.append(lastC);
			
			line = line.substring(foundBreak + 1);
			// The next line is counted as starting after that one whitespace character.
			spaceAtStartOfLine = 1;
		}
		
		ret.append(line);
		return ret.toString();
	}
	
	/**
	 * Removes folding breaks: a break followed by spaces or tabs becomes one space, or is dropped
	 * along with that whitespace when it starts the text; a backslash before a break is removed
	 * and the break kept; other breaks stay. Input with no break characters is returned as the
	 * same object.
	 */
	public static String unfoldHeader(String headerValue) {
		if (headerValue == null) {
			return null;
		}
		
		StringBuffer unfoldedValue = null;
		int crlf;
		
		while ((crlf = MailUtil.indexOfAny(headerValue, strings[0])) >= 0) {
			int crlfStart = crlf;
			crlf++;
			
			int length = headerValue.length();
			// A CR directly followed by LF is consumed as one break.
			if (crlf < length && headerValue.charAt(crlf - 1) == '\r' && headerValue.charAt(crlf) == '\n') {
				crlf++;
			}
			
			if (crlfStart != 0 && headerValue.charAt(crlfStart - 1) == '\\') {
				if (unfoldedValue == null) {
					unfoldedValue = new StringBuffer(headerValue.length());
				}
				
				unfoldedValue.append(headerValue.substring(0, crlfStart - 1));
				unfoldedValue.append(headerValue.substring(crlfStart, crlf));
				headerValue = headerValue.substring(crlf);
				continue;
			}
			
			if (crlf < length) {
				char c = headerValue.charAt(crlf);
				
				if (c == ' ' || c == '\t') {
					crlf++;
					
					while (crlf < length) {
						c = headerValue.charAt(crlf);
						if (c != ' ' && c != '\t') {
							break;
						}
						
						crlf++;
					}
					
					if (unfoldedValue == null) {
						unfoldedValue = new StringBuffer(headerValue.length());
					}
					
					if (crlfStart != 0) {
						unfoldedValue.append(headerValue.substring(0, crlfStart));
						unfoldedValue.append(' ');
					}
					
					headerValue = headerValue.substring(crlf);
					continue;
				}
			}
			
			if (unfoldedValue == null) {
				unfoldedValue = new StringBuffer(headerValue.length());
			}
			
			unfoldedValue.append(headerValue.substring(0, crlf));
			headerValue = headerValue.substring(crlf);
		}
		
		if (unfoldedValue != null) {
			unfoldedValue.append(headerValue);
			return unfoldedValue.toString();
		}
		
		return headerValue;
	}
	
	private static int indexOfAny(final String str, final String searchChars) {
		return MailUtil.indexOfAnyFrom(str, searchChars, 0);
	}
	
	/**
	 * Returns the first index at or after startPos holding any character of searchChars, or -1; a
	 * negative startPos makes charAt throw, which is caught and also gives -1.
	 */
	private static int indexOfAnyFrom(final String str, final String searchChars, final int startPos) {
		try {
			int len = str.length();
			for (int i = startPos; i < len; i++) {
				if (searchChars.indexOf(str.charAt(i)) >= 0) {
					return i;
				}
			}
			
			return -1;
		}
		catch (StringIndexOutOfBoundsException e) {
			return -1;
		}
	}
	
	// the same helpers under the names that other callers use
	public static String domainOrNull(String text) {
		// Goes through getHostname, not getDomain, so the result is untrimmed and null when '@' is
		// the last character.
		return getHostname(text);
	}

	public static String getFirstHeader(final Message msg, final String headerName) throws MessagingException {
		return getHeaderValue(msg, headerName);
	}

	public static InternetAddress[] parseAddresses(final String addrs) throws Exception {
		return parseAddressList(addrs);
	}

	public static String[] splitAddress(final String address) {
		return splitAtSign(address);
	}

	public static String stripDateStamp(String mailPart, final boolean checkExpirationDate) {
		return removeExpiredDateSuffix(mailPart, checkExpirationDate);
	}

	public static String decodeHeaderText(String encodedHeader) throws Exception {
		return decodeHeader(encodedHeader);
	}

	public static String getHostname(String mailaddress) {
		// 64 is '@'; the text after the first one is returned.
		int index = mailaddress.indexOf(64);
		if (index == -1 || index == mailaddress.length() - 1) {
			return null;
		}
		else {
			return mailaddress.substring(index + 1);
		}
	}
	
	/**
	 * A one-character input has its character xored with 'b'; longer input is returned unchanged.
	 */
	private static char[] toXorChars(String data) {
		char[] chars = data.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char)(chars[0] ^ 'b');
		}
		
		return chars;
	}
	
	// xors each char with a repeating five-value key
	private static String decodeXorChars(char[] chars) {
		// The given array is changed in place rather than copied.
		char[] ret = chars;
		for (int i = 0; i < ret.length; i++) {
			char c;
			
			switch (i % 5) {
				case 0 :
					c = 43;
					break;
				case 1 :
					c = 93;
					break;
				case 2 :
					c = 94;
					break;
				case 3 :
					c = 66;
					break;
				default :
					c = 98;
			}
			
			ret[i] = (char)(ret[i] ^ c);
		}
		
		// Interning makes equal decoded results share one pooled String instance.
		return new String(ret).intern();
	}
}
