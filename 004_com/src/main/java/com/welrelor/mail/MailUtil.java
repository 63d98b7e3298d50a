package com.welrelor.mail;

import com.welrelor.util.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

/**
 * <p>
 * Local utilities for mail management.
 * </p>
 */
public class MailUtil {
    public static final int PRIORITY_HIGHEST = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_NORMAL = 3;
    public static final int PRIORITY_LOW = 4;
    public static final int PRIORITY_LOWEST = 5;

    private static String[] encodedStrings = {
        decodeString(toDecodeChars("")),
        decodeString(toDecodeChars("")),
        decodeString(toDecodeChars("")),
        decodeString(toDecodeChars("")),
        decodeString(toDecodeChars("")),
        decodeString(toDecodeChars("")),
        decodeString(toDecodeChars(""))
    };

    /*************************************************************/
    /*                     Domain handling                       */
    /*************************************************************/

    /**
     * <p>
     * Gets the domain part of an email address.  If the string does not contain
     * a '@' character, then null is returned.  Otherwise, the substring after
     * the @ character is returned.
     * </p>
     *
     * @param address The address to extract from.
     * @return The domain part, or null if address is null or does not contain a '@'.
     */
    public static String getDomain(String address) {
        return textAfter(address, '@');
    }

    /**
     * <p>
     * Gets the local part of an email address.  If the string does not contain
     * a '@' character, then null is returned.  Otherwise, the substring before
     * the @ character is returned.
     * </p>
     *
     * @param address The address to extract from.
     * @return The local part, or null if address is null or does not contain a '@'.
     */
    public static String getLocalPart(String address) {
        return textBefore(address, '@');
    }

    /**
     * <p>
     * Gets text before the first occurrance of a character.  If the character is
     * not found, then null is returned.  The text returned is trimmed of
     * surrounding whitespace.
     * </p>
     *
     * @param text The string to search in.
     * @param searchchar The char to search for
     * @return The string before searchchar, or null if not found or text was null.
     */
    public static String textBefore(String text, int searchchar) {
        if (text == null) {
            return null;
        }
        int pos = text.indexOf(searchchar);
        if (pos >= 0) {
            return text.substring(0, pos).trim();
        }
        return null;
    }

    /**
     * <p>
     * Gets text after the first occurrance of a character.  If the character is
     * not found, then null is returned.  The text returned is trimmed of
     * surrounding whitespace.
     * </p>
     *
     * @param text The string to search in.
     * @param searchchar The char to search for
     * @return The string after searchchar, or null if not found or text was null.
     */
    public static String textAfter(String text, int searchchar) {
        if (text == null) {
            return null;
        }
        int pos = text.indexOf(searchchar);
        if (pos >= 0) {
            return text.substring(pos + 1).trim();
        }
        return null;
    }

    /*************************************************************/
    /*                     Mail utilities                        */
    /*************************************************************/

    /**
     * <p>
     * Parses a list of addresses separated by ',' or ';'.  A ',' only ends an address once an '@' or '>'
     * has been seen in it; a ';' always ends the current address.
     * </p>
     *
     * @param text A description of a set of addresses.
     * @return The parsed address list.
     * @throws Exception If parsing fails.
     */
    public static InternetAddress[] parseAddresses(String text) throws Exception {
        ArrayList addresses = new ArrayList();
        int len = text.length();
        boolean insideAddress = false;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; ++i) {
            char c = text.charAt(i);
            switch (c) {
            case ',':
                if (insideAddress) {
                    String rawaddr = sb.toString();
                    if (rawaddr.trim().length() > 0) {
                        addresses.add(rawaddr);
                    }
                    insideAddress = false;
                    sb.setLength(0);
                } else {
                    sb.append(' ');
                }
                break;
            case ';': {
                String rawaddr = sb.toString();
                if (rawaddr.trim().length() > 0) {
                    addresses.add(rawaddr);
                }
                insideAddress = false;
                sb.setLength(0);
                break;
            }
            case '@':
            case '>':
                insideAddress = true;
                sb.append(c);
                break;
            default:
                sb.append(c);
                break;
            }
        }
        if (sb.length() > 0) {
            addresses.add(sb.toString());
        }
        InternetAddress[] ret = new InternetAddress[addresses.size()];
        for (int i = 0; i < ret.length; ++i) {
            String addr = ((String) addresses.get(i));
            ret[i] = new InternetAddress(addr, false);
        }

        return ret;
    }

    /**
     * <p>
     * Splits an address into its local and domain parts.
     * </p>
     *
     * @param addr The address to interpret.
     * @return A pair of strings with local and domain parts.  May be empty strings, but not null.
     */
    public static String[] splitAddress(String addr) {
        String[] ret = new String[2];
        int pos = addr.indexOf('@');
        if (pos == -1) {
            ret[0] = addr;
            ret[1] = "";
        } else {
            ret[0] = addr.substring(0, pos);
            if (pos + 1 < addr.length()) {
                ret[1] = addr.substring(pos + 1);
            } else {
                ret[1] = "";
            }
        }
        return ret;
    }

    /**
     * <p>
     * Gets a particular header from a mail message.  If there is no such header, then null is
     * returned.  This simplifies getting a single header value.
     * </p>
     *
     * @param msg The message to search within.
     * @param headerName The name of the header to search for.
     * @return The value, or null if not set.
     * @throws MessagingException If searching fails.
     */
    public static String getFirstHeader(Message msg, String headerName) throws MessagingException {
        String[] headerArr = msg.getHeader(headerName);
        if (headerArr != null) {
            if (headerArr.length > 0) {
                return headerArr[0];
            }
        }
        return null;
    }

    /**
     * <p>
     * Gets the priority of the message from its priority header.
     * </p>
     *
     * @param msg The message to get from.
     * @return The priority number, from 1 to 5 (inclusive).
     * @throws MessagingException If getting fails.
     */
    public static int getPriority(Message msg) throws MessagingException {
        String xPriority = getFirstHeader(msg, encodedStrings[1]);
        if (xPriority == null) {
            return PRIORITY_NORMAL;
        }
        xPriority = xPriority.trim();
        if (xPriority.length() > 0) {
            char digit = xPriority.charAt(0);
            int retval;
            retval = (digit - '0');
            if (retval < 1) {
                retval = 1;
            }
            if (retval > 5) {
                retval = 5;
            }
            return retval;
        }
        return PRIORITY_NORMAL;
    }

    /*************************************************************/
    /*                   String transformations                  */
    /*************************************************************/

    /**
     * <p>
     * Strips a six-digit datestamp, preceded by a '.' character, from the end of a string.
     * </p>
     *
     * @param text The string to strip.
     * @param future If true, a datestamp whose day has already passed results in a null return value.
     * @return The input string, trimmed of datestamp (including period), or the original string if not found.  On failure, null
     * is returned.
     */
    public static String stripDateStamp(String text, boolean future) {
        int len = text.length();
        if (len > 7) {
            if (text.charAt(len - 7) == '.') {
                boolean isValidDate = true;
                for (int i = len - 6; i < len && isValidDate; ++i) {
                    char c = text.charAt(i);
                    if (!Character.isDigit(c)) {
                        isValidDate = false;
                    }
                }
                if (isValidDate) {
                    Date parsed;
                    try {
                        parsed = (new SimpleDateFormat(MailUtil.encodedStrings[6]))
                            .parse(text.substring(len - 6, len));
                    } catch (ParseException ex) {
                        parsed = null;
                    }
                    if (parsed != null) {
                        Calendar cal = (new GregorianCalendar());
                        cal.setTime(parsed);
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        if (future && cal.getTime().getTime() <= System.currentTimeMillis()) {
                            return null;
                        }
                        return text.substring(0, len - 7);
                    }
                }
            }
        }
        return text;
    }

    /**
     * <p>
     * Decodes encoded text from a header with MimeUtility, then decodes any encoded words
     * that are still left in the text one by one.
     * </p>
     *
     * @param input The text to decode.
     * @return The decoded text
     * @throws Exception If decoding could not be performed.
     */
    public static String decodeHeaderText(String input) throws Exception {
        String decodedText = MimeUtility.decodeText(input);
        if (decodedText.startsWith(encodedStrings[2])) {
            int pos = decodedText.indexOf(' ');
            if (pos != -1) {
                decodedText = MimeUtility.decodeText(TextUtils.replace(decodedText, " ", encodedStrings[4]));
            }
        }
        // Decode the remaining encoded words one at a time.
        while (true) {
            int pos = decodedText.indexOf(encodedStrings[2]);
            if (pos == -1) {
                break;
            }
            int pos2 = decodedText.indexOf('?', pos + 2);
            if (pos2 == -1) {
                break;
            }
            pos2 = decodedText.indexOf('?', pos2 + 1);
            if (pos2 == -1) {
                break;
            }
            int pos3 = decodedText.indexOf(encodedStrings[5], (pos2 + 1));
            if (pos3 == -1) {
                break;
            }
            String word = decodedText.substring(pos, pos3 + 2);
            String decodedWord = MimeUtility.decodeText(word);
            if (word.equals(decodedWord)) {
                break;
            }
            decodedText = decodedText.substring(0, pos) + decodedWord + decodedText.substring(pos3 + 2);
        }

        if (decodedText.indexOf(encodedStrings[3]) != -1) {
            return TextUtils.unescapeNumeric(decodedText);
        }
        return decodedText;
    }

    /**
     * <p>
     * Folds a header so that its lines do not exceed 76 characters where possible.  Trailing whitespace is
     * removed first.  This does not escape embedded newlines.
     * </p>
     *
     * @param headerLen The "current position" of the header on the output stream.  If the stream is positioned at the beginning of a new
     * line, then this is zero.  If the stream is positioned at the middle of a line, then this is the length of the text on that output line.
     * @param headerField The value in the header to fold.
     * @return The folded header.
     */
    public static String foldHeader(int headerLen, String headerField) {
        int len = headerField.length() - 1;
        while (len >= 0) {
            char c = headerField.charAt(len);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                break;
            }
            --len;
        }
        if (len != headerField.length() - 1) {
            headerField = headerField.substring(0, len + 1);
        }
        if (headerLen + headerField.length() <= 76) {
            // Already folded enough.
            return headerField;
        }
        // OK, have to do the folding.
        StringBuffer newHeader = new StringBuffer(headerField.length() + 4);
        boolean seenWhite = false;
        while (headerLen + headerField.length() > 76) {
            int i;
            int lastWhitePos = -1;
            for (i = 0; i < headerField.length(); ++i) {
                if (lastWhitePos != -1 && headerLen + i > 76) {
                    break;
                }
                char c = headerField.charAt(i);
                if (c == ' ' || c == '\t') {
                    if (!seenWhite) {
                        lastWhitePos = i;
                        seenWhite = true;
                    }
                } else {
                    seenWhite = false;
                }
            }
            if (lastWhitePos != -1) {
                // I now know the last position I can make a fold before char i.
                newHeader.append(headerField.substring(0, lastWhitePos));
                newHeader.append(encodedStrings[0]);
                seenWhite = true;
                newHeader.append(headerField.charAt(lastWhitePos));
                headerField = headerField.substring(lastWhitePos + 1);
                headerLen = 1;
            } else {
                // No white space.  Ouch.
                newHeader.append(headerField);
                headerField = "";
                break;
            }
        }
        newHeader.append(headerField);
        return newHeader.toString();
    }

    /**
     * <p>
     * Removes folding (and basic escaping).  Similar to RFC2822 unfolding, but does <em>not</em> reconstruct
     * the original.
     * </p>
     *
     * @param header The header to deencode.
     * @return The deencoded header (may be the same header).
     */
    public static String unfoldHeader(String header) {
        int pos;
        if (header == null) {
            return null;
        }
        StringBuffer result = null;
        while ((pos = indexOfAny(header, encodedStrings[0])) >= 0) {
            int begin_newLinePos = pos;
            int end_newLinePos = pos;

            // Skip the line break, treating a CR LF pair as one
            int lastchar = header.length();
            ++end_newLinePos;

            if (end_newLinePos < lastchar
                && header.charAt(end_newLinePos - 1) == '\r'
                && header.charAt(end_newLinePos) == '\n') {
                ++end_newLinePos;
            }

            char ch;
            if ((begin_newLinePos != 0) && (header.charAt(begin_newLinePos - 1) == '\\')) {
                // Escaped line break: drop the backslash and keep the break.
                if (result == null) {
                    result = new StringBuffer(header.length());
                }
                result.append(header.substring(0, begin_newLinePos - 1));
                result.append(header.substring(begin_newLinePos, end_newLinePos));
                header = header.substring(end_newLinePos);
            } else if ((end_newLinePos < lastchar) && ((ch = header.charAt(end_newLinePos)) == ' ' || ch == '\t')) {
                int begin_spacePos = end_newLinePos;
                int end_spacePos = begin_spacePos;

                // Now find the last of the space characters
                ++end_spacePos;
                while ((end_spacePos < lastchar) && ((ch = header.charAt(end_spacePos)) == ' ' || ch == '\t')) {
                    ++end_spacePos;
                }

                // At this point, end_spacePos is the index of the first non-space in
                // the next line.

                if (result == null) {
                    result = new StringBuffer(header.length());
                }
                if (begin_newLinePos != 0) {
                    result.append(header.substring(0, begin_newLinePos));
                    result.append(' ');
                }
                header = header.substring(end_spacePos);
            } else {
                if (result == null) {
                    result = new StringBuffer(header.length());
                }
                result.append(header.substring(0, end_newLinePos));
                header = header.substring(end_newLinePos);
            }
        }
        if (result != null) {
            result.append(header);
            return result.toString();
        }
        return header;
    }
    private static int indexOfAny(String header, String chars) {
        return indexOfAnyFrom(header, chars, 0);
    }

    /**
     * <p>
     * Finds the first of a set of characters in the string.
     * </p>
     *
     * @param header The string to search within.
     * @param chars The characters to search for.
     * @param startpos The position to start searching from.
     * @return The position of the first matching character, or -1 if none are found.
     */
    private static int indexOfAnyFrom(String header, String chars, int startpos) {
        try {
            final int len = header.length();
            int i = startpos;
            while (i < len) {
                char ch = header.charAt(i);
                if (chars.indexOf(ch) >= 0) {
                    return i;
                }
                ++i;
            }
        } catch (StringIndexOutOfBoundsException ex) {
            return -1;
        }
        return -1;
    }

    /**
     * <p>
     * Gets the "host" part of an email address with strict checking.  This is the part after the first @.  This returns null
     * if @ cannot be found, or if the domain part could not be found.
     * </p>
     *
     * @param text The address to extract from.
     * @return The domain, or null if invalid or not found.
     */
    public static String domainOrNull(String text) {
        int posmat = text.indexOf('@');
        if (posmat != -1 && posmat != text.length() - 1) {
            return text.substring(posmat + 1);
        }
        return null;
    }

    /**
     * <p>
     * Pre-decoding for strings meant to be hidden in the dissasembly.
     * </p>
     *
     * @param text The visible (escaped) text.
     * @return An encoded array (but still visible)
     */
    private static char[] toDecodeChars(String text) {
        char[] ret = text.toCharArray();
        if (ret.length < 2) {
            ret[0] ^= '.';
        }
        return ret;
    }

    /**
     * Decodes an array of characters.  Each character is XORed with a
     * key that depends on the remainder by 5 of its index in the array.
     *
     * @param chars The input array of characters to decode.
     * @return The decoded string.
     */
    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            char mask;
            switch (i % 5) {
            case 0:
                mask = '+';
                break;
            case 1:
                mask = '(';
                break;
            case 2:
                mask = 'G';
                break;
            case 3:
                mask = '\u0002';
                break;
            default:
                mask = '.';
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }

}
