/*
 * Builds the envelope summary of one MimeMessage as a single parenthesised group, using the
 * openGroup, writeString and closeGroup helpers it inherits from SExpWriter. writeHeaders points
 * the inherited output buffer at the caller's buffer and caches the message, and
 * parseHeaderAddresses reads from that cache, so writeHeaders must run first. Address lists are
 * written as a group with one subgroup per address, and an absent list becomes a single null
 * string. Header names, a log message and fallback address values come from a static string table
 * indexed by position. The static depth field, shared by every writer, switches lists to writing
 * only their first element when it is non-zero.
 */
package com.welrelor.mimedump;

import com.welrelor.mail.MailUtil;
import com.welrelor.util.LogFacade;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.TextUtils;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
HeaderWriter writes
the s-expression corresponding to 
the envelope-summary information
for a MIME message.

HeaderWriter is used by MessageDumper.
It handles only the top level,
and doesn't implement any recursion.
*/
public class HeaderWriter extends SExpWriter {
	
	/** 
	Initialize to empty string buffer.
	*/
	public HeaderWriter() {
		// do nothing
	}
	
	/** 
	Build the s-expression.
	Return a string containing
	the S-expression representation
	of the envelope-summary information
	for a message.
	@param message the message to dump.
	*/
	public String dumpMessage(MimeMessage message) throws Exception {
		// A fresh buffer per call means the returned text holds only this message's group, with no
		// leftovers from an earlier call.
		StringBuffer buffer = new StringBuffer();
		writeHeaders(message,buffer);
		return buffer.toString();
	}
	
	/**
	 * Joins every occurrence of the named header with the given delimiter and parses the result
	 * strictly; returns null when the header is absent or parsing throws, which writeAddresses
	 * turns into a null slot.
	 */
	private Address[] parseHeaderAddresses( String name ) {
		try {
		    Address[] result = null;
		    String value = message.getHeader(name, "");
		    if( value != null ) {
		        result = InternetAddress.parseHeader(value, true);
		    }
		    return result;
        } catch (MessagingException ex2) {
            return null;
        }
	}

	/** 
	Format an Internet address.
	*/
	private void writeAddress(Address address) throws Exception {
		// Each address becomes a group of four strings: the encoded personal name, a null
		// placeholder, the text before the first '@', and the text after it.
		openGroup();

		InternetAddress internetAddress = (InternetAddress) address;
		PersonalAddress pa = null;
		// PersonalAddress re-parses the address's string form to reach its encoded personal name;
		// if that fails, the error is logged and an address built from table entries supplies the
		// name instead.
		try {
			pa = new PersonalAddress(internetAddress);
		}
		catch (AddressException ex) {
			LogFacade.logError(31, strings[0], ex);
			pa = new PersonalAddress(new InternetAddress(strings[2], strings[1]));
		}

		writeString(pa.getEncodedPersonal());

		String addressString = internetAddress.getAddress();
		String[] pair = TextUtils.splitAtFirst(addressString, '@');
		
		writeString(null);
		
		// Either half of the split may be null; nullToEmpty writes it as an empty quoted string
		// instead of going through the null path of writeString.
		String user = TextUtils.nullToEmpty(pair[0]);
		writeString(user);
		
		String domain = TextUtils.nullToEmpty(pair[1]);
		writeString(domain);

		closeGroup();
	}

	/** Format a group of address list fields. */
	private void writeAddresses(Address[] addresses) throws Exception {
		// When depth is zero, an absent or empty list is written as one null string and nothing
		// more.
		boolean once = HeaderWriter.depth != 0;
	    if ((addresses == null) || (addresses.length == 0)) {
			writeString(null);
			if (!once) {
				return;
			}
		}
		// A list becomes one outer group holding one inner group per address, so two recipients
		// give ((...) (...)); when depth is non-zero only the first is written.
		openGroup();
		for (int i = 0; i < addresses.length; i++) {
			writeAddress(addresses[i]);
			if (once) {
				break;
			}
		}
		closeGroup();
	}

	// cache
	private MimeMessage message;
	
	/** 
	Build the s-expression.
	*/
	public void writeHeaders( MimeMessage message, StringBuffer buffer) throws Exception {
		boolean once = HeaderWriter.depth != 0;
		// The caller's buffer is appended to rather than replaced, which lets MessageDumper nest
		// an embedded message's envelope inside its own output.
		output = buffer;
		this.message = message;
		
		// Fields are identified only by position: two header values, from, sender, reply-to, three
		// parsed address headers, then two more header values. Reordering these calls changes the
		// meaning of the output.
		openGroup();

		writeString(MailUtil.getFirstHeader(message, strings[4]));
		writeString(MailUtil.unfoldHeader(message.getHeader(strings[9], null)));

		Address[] addresses = null;
		// A failure from getFrom is logged and treated as an absent list, so the dump continues
		// with a null slot.
		try {
			addresses = message.getFrom();
		} catch (Exception ex) {
		    LogFacade.logError(31, ex);
		}
		writeAddresses(addresses);
		
		Address sender = null;
		try {
		    sender = message.getSender();
		}
		catch(Exception ex) {
		    LogFacade.logError(31, ex);
		}
		
		// With no sender, the from list is written again in the sender position.
		if (sender == null) {
		    // without a sender, the from addresses stand in
		    writeAddresses(addresses);
		    if (once) {
		        // Raising SharedCounters.level makes every later writeString call increment
		        // HeaderWriter.depth.
		        SharedCounters.level++;
		        writeAddresses(new Address[]{sender});
		    }
		} else {
		    writeAddresses(new Address[]{sender});
		}
		
		Address[] replyTo = null;
		try {
		    replyTo = message.getReplyTo();
		} catch (Exception e) {
		    LogFacade.logError(31, e);
		}
		// Reply-to falls back to the from list when getReplyTo returns null or throws.
		if (replyTo == null) {
		    replyTo = addresses;
		}
		writeAddresses(replyTo);
		writeAddresses(parseHeaderAddresses(strings[6]));
		writeAddresses(parseHeaderAddresses(strings[5]));
		writeAddresses(parseHeaderAddresses(strings[3]));
		writeString(MailUtil.getFirstHeader(message, strings[8]));
		writeString(MailUtil.getFirstHeader(message, strings[7]));
		
		closeGroup();
	}
	
	/**
	Prepare a string for decoding.
	*/
	private static char[] toXorChars(String s) {
		char[] result = s.toCharArray();
		if (result.length < 2) {
			result[0] ^= ('1' ^ '0');
		}
		return result;
	}

	/**
	Deobfuscate.
	*/
	private static String xorDecode(char[] arr) {
		// Each character is xored with a key that cycles through five values by index modulo 5,
		// and the result is interned.
		int i = 0;
		for (i = 0; i < arr.length; i++) {
			int key = 0;
			switch (i % (5)) {
			case 0: key = '%'; break;
			case 1: key = 'B'; break;
			case 2: key = ';'; break;
			case 3: key = '-'; break;
			default: key = 1; break;
			}
			arr[i] = (char)(arr[i] ^ key);
		}
		return new String(arr).intern();
	}
	
	/**
	 * Filled once at class load; each entry's role is fixed by its index: header names, a log
	 * message, and the fallback address and personal name.
	 */
	private static String[] strings;
	
	static {
		strings = new String[10];
		strings[0] = xorDecode(toXorChars(""));
		strings[1] = xorDecode(toXorChars(""));
		strings[2] = xorDecode(toXorChars(""));
		strings[3] = xorDecode(toXorChars(""));
		strings[4] = xorDecode(toXorChars(""));
		strings[5] = xorDecode(toXorChars(""));
		strings[6] = xorDecode(toXorChars(""));
		strings[7] = xorDecode(toXorChars(""));
		strings[8] = xorDecode(toXorChars(""));
		strings[9] = xorDecode(toXorChars(""));
	}
	
	/**
	 * Static, so it is shared across all writer instances; writeString increments it while
	 * SharedCounters.level is non-zero.
	 */
	public static int depth;

	public static void main(String[] args) {
	}
}
