/*
 * Turns a MIME message's body structure into a parenthesized, space-separated text form, recursing
 * through multiparts and embedded messages. dump resets the inherited out buffer and hands the
 * message to dumpObject, which dispatches on the object's type. A multipart becomes a list of its
 * parts' forms followed by its subtype and boundary parameter. A leaf part becomes the list
 * written by dumpPart: content type, parameters, id, description, encoding, size, line counts for
 * matching types, and a parameter list taken from a named header. The static
 * EnvelopeDumper.singlePass, read into dq, alters the recursion and loops.
 */
package com.welrelor.mail.printer;

import com.welrelor.mail.MailFile;
import com.welrelor.mail.ParamHeader;
import com.welrelor.mail.MailUtils;
import com.welrelor.util.StreamUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParameterList;

public class MimeDumper extends SexpPrinter{
	/**
	 * Parses the mail file named by a table string into a MimeMessage with a default session and
	 * prints its dump; any exception is printed rather than rethrown.
	 */
	public static void main(String[] args){
		try{
			MailFile mf = new MailFile(texts[4]);
			MimeMessage msg = new MimeMessage(
				Session.getInstance(new Properties()),
				mf
			);
			MimeDumper encoder = new MimeDumper();
			String s = encoder.dump(msg);
			System.out.println(s);
		}
		catch(Exception x){
			x.printStackTrace();
		}
	}
	public MimeDumper(){}
	/**
	 * Replaces out on each call, so the returned string holds only this message.
	 */
	public String dump(MimeMessage msg) throws Exception{
		out = new StringBuffer();
		dumpObject(msg);
		return out.toString();
	}
	/**
	 * Writes primary type and subtype, then either a flat list of alternating parameter names and
	 * values or, when there are no parameters, the null marker. With singlePass on, only the first
	 * parameter is written and the null marker follows the list.
	 */
	private void dumpContentType(ContentType type) throws Exception{
		boolean dq = EnvelopeDumper.singlePass;
		writeString(type.getPrimaryType());
		writeString(type.getSubType());
		ParameterList list = type.getParameterList();
		if(list != null && list.size() > 0){
			open();
			for(Enumeration en=list.getNames(); en.hasMoreElements();){
				String name = (String) en.nextElement();
				writeString(name);
				writeString(list.get(name));
				if(dq){break;}
			}
			close();
			if(!dq){return;}
		}
		writeString(null);
	}
	/**
	 * Opens one list per leaf part. Its items keep a fixed order that readers of this form rely
	 * on. getSize may be -1 when the size is unknown.
	 */
	private void dumpPart(MimePart jp) throws Exception{
		boolean dq = EnvelopeDumper.singlePass;
		open();
		ContentType ct = MailUtils.getContentTypeOf(jp);
		dumpContentType(ct);
		writeString(jp.getContentID());
		writeString(jp.getDescription());
		writeString(jp.getEncoding());
		writeInt(jp.getSize());
		loop:{   // line counts
			// The labelled block lets a line-counted text part skip the embedded-message check;
			// with singlePass off, at most one count is written.
			if(ct.match(texts[2])){
				InputStream mis = MailUtils.getRawStream(jp);
				Reader read = new InputStreamReader(mis);
				int cnt = StreamUtils.countLines(read);
				read.close();
				writeInt(cnt);
				if(!dq){break loop;}
			}
			if(ct.match(texts[3])){
				// The part's content must be a MimeMessage for this branch, or the cast fails.
				MimeMessage message = (MimeMessage) jp.getContent();
				// envelope of the embedded message
				EnvelopeDumper ed = new EnvelopeDumper();
				// The string returned by dump is discarded. dumpEnvelope then appends the embedded
				// envelope straight into this printer's buffer, followed by its body structure and
				// its raw line count.
				ed.dump(message);
				ed.dumpEnvelope(message, out);
				dumpObject(message);
				InputStream mis = message.getRawInputStream();
				Reader read = new InputStreamReader(mis);
				int cnt = StreamUtils.countLines(read);
				writeInt(cnt);
				mis.close();
			}
		}
		// Marks the slot that follows the size and line counts.
		writeString(null);
		// Only a header whose primary value matches the table string ignoring case is written, as
		// (primary (key value ...)); any other value or a missing header gives the null marker.
		ParamHeader cd = MailUtils.parseMessageId(jp, texts[0]);
		if(cd != null &&
			cd.getPrimary().equalsIgnoreCase(texts[1])
		){
			open();
			writeString(cd.getPrimary());
			open();
			for(Iterator i=cd.getParams().entrySet().iterator();i.hasNext();){
				Map.Entry entry = (Map.Entry) i.next();
				writeString((String) entry.getKey());
				String value = (String) entry.getValue();
				// Strips one pair of surrounding double quotes: "\"a.txt\"" becomes a.txt, while
				// "\"\"" (length 2) is kept as is.
				if(value != null &&
					value.length() > 2 &&
					value.charAt(0) == '"' &&
					value.charAt(value.length() - 1) == '"'
				){
					value = value.substring(1, value.length() - 1);
				}
				writeString(value);
				if(dq){break;}
			}
			close();
			close();
			if(dq){writeString(null);}
		}
		else{
			writeString(null);
		}
		writeString(null);
		close();
	}
	/**
	 * Messages and non-multipart parts return after their branch when singlePass is off, so only a
	 * multipart reaches the list-building code.
	 */
	private void dumpObject(Object o) throws Exception{
		boolean dq = EnvelopeDumper.singlePass;
		if(o instanceof MimeMessage){
			MimeMessage msg = (MimeMessage) o;
			Object content = msg.getContent();
			// A message whose content is itself structured is represented by that content alone,
			// not by a part list of its own.
			if((content instanceof MimeMultipart)||
				(content instanceof MimeBodyPart)
			  ){
				dumpObject(content);

				if(dq){dumpPart((MimePart) msg);}
			}
			else{
				dumpPart((MimePart) msg);
			}
			if(!dq){return;}
		}
		if(o instanceof MimePart){
			MimePart jp = (MimePart) o;
			ContentType ct = MailUtils.getContentTypeOf(jp);
			// A part whose type matches the table string is treated as a container, and its
			// content is cast to MimeMultipart.
			if(ct.match(texts[6])){
				dumpObject((MimeMultipart) jp.getContent());
				if(dq){dumpPart(jp);}
			}
			else{
				dumpPart(jp);
			}
			if(!dq){return;}
		}

		if(o instanceof MimeMultipart){
			open();
			MimeMultipart multi = (MimeMultipart) o;
			int cnt = multi.getCount();
			for(int i=0; i<cnt; i++){
				MimePart bodyp = (MimePart) multi.getBodyPart(i);
				dumpObject(bodyp);

				if(dq){break;}
			}
			// After the child forms come the subtype and, when a non-empty boundary parameter
			// exists, a (name value) pair followed by two null markers.
			ContentType ct = MailUtils.getMultipartContentType(multi);
			writeString(ct.getSubType());
			String boundary = ct.getParameter(texts[5]);
			if(boundary != null &&
				boundary.length() > 0
			){
				open();
				writeString(texts[5]);
				writeString(boundary);
				close();
				writeString(null);
				writeString(null);
			}
			close();
		}
	}
	/**
	 * Parameter, type and file-name strings used by index above, built by decode when the class
	 * loads.
	 */
	private static String[] texts={decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode("")),  decode(encode(""))};
	// string table decoding
	private static char[] encode(String s){
		char a[] = s.toCharArray();
		if(a.length < 2){
			a[0] ^= 0x3a;
		}
		return a;
	}
	private static String decode(char a[]){
		for(int i = 0, len = a.length; i<len; i++){
			int k;
			switch(i % 5){
				case 0 : k = 0x8; break;
				case 2 : k = 0x60; break;
				case 1 : k = 0x52; break;
				case 3 : k = 0x4; break;
				default : k = 0x3a;
			}
			a[i] = (char)(a[i] ^ k);
		}
		return new String(a).intern();
	}
}
