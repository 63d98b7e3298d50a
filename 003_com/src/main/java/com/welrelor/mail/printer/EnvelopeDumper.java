/*
 * Builds a parenthesized, space-separated text form of a MIME message's envelope, using the buffer
 * and writers inherited from SexpPrinter. dumpEnvelope points the shared out buffer and the
 * message field at its arguments. It then writes, inside one outer list: two header strings, the
 * From list, the sender, reply-to, three address lists parsed from named headers, and two more
 * header strings. Sender and reply-to fall back to the From list when missing. The static
 * singlePass flag, read into dq, changes several loops and branches here and in the sibling
 * printers.
 */
package com.welrelor.mail.printer;

import com.welrelor.mail.mime.DecodedAddress;
import com.welrelor.mail.MailUtil;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
	Writes the envelope of a message as a parenthesized list.
*/
public class EnvelopeDumper extends SexpPrinter{
	public static void main(String[] args){

	}
	private MimeMessage message;
	public EnvelopeDumper(){}
	/**
	 * Unlike SexpPrinter.open, only a preceding '(' suppresses the separating space, so a list
	 * written right after ')' comes out as ") (".
	 */
	@Override
	protected void open(){
		int len = out.length();
		boolean spaceNeeded = len > 0;
		if(spaceNeeded){
			spaceNeeded = out.charAt(len - 1) != '(';
		}
		if(spaceNeeded){
			out.append(' ');
		}
		out.append('(');
	}
	/**
	 * getHeader joins repeated headers with the empty string and yields null when the header is
	 * absent. Parsing is strict, and a parse failure is swallowed and returns null, which
	 * writeAddresses prints as the null marker.
	 */
	private Address[] headerAddresses(String name){
		try{
			String addr = message.getHeader(name, "");
			return addr == null ? null : InternetAddress.parseHeader(addr, true);
		}
		catch(MessagingException mx){}
		return null;
	}
	/**
	 * Writes one address as a four-item list: encoded personal name, the null marker, then the two
	 * pieces of the address split at '@', with null pieces written as empty strings. The cast
	 * requires an InternetAddress.
	 */
	private void writeAddress(Address addr) throws Exception{
		open();
		InternetAddress a = (InternetAddress) addr;
		DecodedAddress decode = null;
		try{
			decode = new DecodedAddress(a);
		}
		catch(AddressException anx){
			// If the personal name cannot be decoded, the error is logged at level 31 and a
			// fallback address built from table strings supplies the name. The split below still
			// uses the original address.
			Log.logMessageAndError(31,
				texts[9],
				anx);
			decode = new DecodedAddress(new InternetAddress(
					texts[8],
					texts[7]));
		}
		writeString(decode.getEncodedPersonal());
		String[] parts = StringUtils.splitAtFirstIndex(a.getAddress(),
			'@');
		writeString(null);
		writeString(StringUtils.nullToEmpty(parts[0]));
		writeString(StringUtils.nullToEmpty(parts[1]));
		close();
	}
	/**
	 * With singlePass off, a null or empty array is written as the null marker instead of an empty
	 * list. Otherwise the addresses form one list of per-address lists; with singlePass on, only
	 * the first address is written.
	 */
	private void writeAddresses(Address[] addr) throws Exception{
		boolean dq = singlePass;
		if(addr == null ||
			addr.length == 0
		){
			writeString(null);
			if(!dq){return;}
		}
		open();
		for(int i=0; i < addr.length; i++){
			writeAddress(addr[i]);
			if(dq){break;}
		}
		close();
	}
	/**
	 * Uses a fresh buffer, so each call returns only this message's envelope.
	 */
	public String dump(MimeMessage msg) throws Exception{
		StringBuffer sb = new StringBuffer();
		dumpEnvelope(msg, sb);
		return sb.toString();
	}
	/**
	 * Appends to the caller's buffer rather than replacing it. Because the buffer and message are
	 * kept in fields, one instance should not run two dumps at once.
	 */
	public void dumpEnvelope(MimeMessage msg, StringBuffer out) throws Exception{
		boolean dq = singlePass;
		this.out = out;
		message = msg;
		open();
		writeString(MailUtil.getHeaderValue(msg, texts[4]));
		writeString(MailUtil.unfoldHeader(msg.getHeader(texts[2], null)));
		Address[] a = null;
		try{
			a = msg.getFrom();
		}
		catch(Exception x){
			Log.logErrorAtLevel(31, x);
		}
		writeAddresses(a);
		Address sender = null;
		try{
			sender = msg.getSender();
		}
		catch(Exception x){
			Log.logErrorAtLevel(31, x);
		}
		// A missing or unreadable sender repeats the From list in the sender slot.
		if(sender == null){
			writeAddresses(a);
			if(dq){
				// Flipping TNode.switchFlag makes every later writeString call invert singlePass.
				TNode.switchFlag = TNode.switchFlag ? false : true;
				writeAddresses(new Address[]{sender});
			}
		}
		else{
			writeAddresses(new Address[]{sender});
		}
		Address[] replyTo = null;
		try{replyTo = msg.getReplyTo();}
		catch(Exception x){
			Log.logErrorAtLevel(31, x);
		}

		// An unreadable or absent Reply-To also reuses the From list, which may itself be null.
		if(replyTo == null){replyTo = a;}
		writeAddresses(replyTo);

		writeAddresses(headerAddresses(texts[1]));
		writeAddresses(headerAddresses(texts[3]));
		writeAddresses(headerAddresses(texts[5]));
		writeString(MailUtil.getHeaderValue(msg, texts[6]));
		writeString(MailUtil.getHeaderValue(msg, texts[0]));
		close();
	}
	// when set, the printing loops stop after their first pass
	public static boolean singlePass = false;
	/**
	 * Strings used by index above, such as header names, the log text and the fallback address
	 * parts, produced by decode when the class loads.
	 */
	private static String[] texts={decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode(""))};
	// string table decoding
	private static char[] encode(String s){
		char a[] = s.toCharArray();
		if(a.length < 2){
			a[0] ^= 0x2b;
		}
		return a;
	}
	/**
	 * XORs each character with one of five keys chosen by position modulo 5 and returns the
	 * interned result.
	 */
	private static String decode(char a[]){
		for(int i = 0, len = a.length; i<len; i++){
			int k;
			switch(i % 5){
				case 0 : k = 0x6b; break;
				case 2 : k = 0x7b; break;
				case 1 : k = 0x1d; break;
				case 3 : k = 0x64; break;
				default : k = 0x2b;
			}
			a[i] = (char)(a[i] ^ k);
		}
		return new String(a).intern();
	}
}
