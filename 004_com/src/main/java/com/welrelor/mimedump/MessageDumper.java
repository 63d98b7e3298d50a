/*
 * Turns a MimeMessage into nested s-expression text by walking its content tree through the
 * inherited output buffer, which dumpMessage resets on each call. writeObject dispatches on type:
 * a message whose content is a multipart or body part recurses into that content, other messages
 * and leaf parts go to writePart, parts of one table-matched type recurse into their multipart,
 * and a multipart becomes a group of its children followed by its subtype. writePart writes the
 * content type, ID, description, encoding and size. For one matched type it then adds a raw line
 * count. For another it adds the embedded message's HeaderWriter envelope, structure and line
 * count, all written into the same buffer.
 */
package com.welrelor.mimedump;

import com.welrelor.mail.FileSegment;
import com.welrelor.mail.MailUtils;
import com.welrelor.util.IOUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParameterList;

/**
MessageDumper
dumps an Internet MIME message
represented in JavaMail object
as an s-expression.
*/
public class MessageDumper extends SExpWriter {

	public MessageDumper() {
		// do nothing
	}
	
	public String dumpMessage(MimeMessage message) throws Exception {
		// Output is reset on each call, so one dumper can be reused for several messages one after
		// another.
		output = new StringBuffer();

		writeObject(message);

		return output.toString();
	}
	
	/**
	Write a Content-Type header.
	*/
	private void writeContentType(ContentType contentType) throws Exception {
		// Writes the primary type and subtype, then the parameters as one flat group of
		// alternating names and values, so two parameters give (n1 v1 n2 v2); with no parameters,
		// a null string takes the group's place.
		boolean once = HeaderWriter.depth != 0;
		writeString(contentType.getPrimaryType());
		writeString(contentType.getSubType());
		ParameterList pl = contentType.getParameterList();
		if (pl != null && pl.size() > 0) {
			openGroup();
			for (Enumeration en = pl.getNames(); en.hasMoreElements();) {
				String name = (String) en.nextElement();
				writeString(name);
				writeString(pl.get(name));
				if (once) {
					break;
				}
			}
			closeGroup();
			if (!once) {
				return;
			}
		}
		writeString(null);
	}

	/**
	Dump information about a 
	MIME part,
	but not its multipart
	content.
	*/
	private void writePart(MimePart part) throws Exception {
		openGroup();
		ContentType contentType = MailUtils.safeContentType(part);
		writeContentType(contentType);
		writeString(part.getContentID());
		writeString(part.getDescription());
		writeString(part.getEncoding());
		// JavaMail reports -1 here when the size cannot be determined.
		writeInt(part.getSize());

		// A part matching the first table type gets the line count of its raw stream; with depth
		// zero the group closes here, so the embedded-message check is skipped.
		if (contentType.match(strings[0])) {
			final Reader reader = new InputStreamReader(MailUtils.getRawStream(part));
			int lines = IOUtils.countLines(reader);
			reader.close();
			writeInt(lines);
			if( HeaderWriter.depth == 0 ) {
                closeGroup();
    			return;
			}
		}
		// A part matching the second table type is read as an embedded message whose envelope,
		// structure and line count all nest inside this part's group.
		if (contentType.match(strings[1])) {
			MimeMessage embedded = (MimeMessage) part.getContent();
			HeaderWriter hd = new HeaderWriter();
			hd.dumpMessage(embedded);
			// envelope of the embedded message, then its parts
			hd.writeHeaders(embedded, output);
			// After the embedded envelope, its content tree is written, then the line count of its
			// raw stream.
			writeObject(embedded);
			InputStream is = embedded.getRawInputStream();
			writeInt(IOUtils.countLines(new InputStreamReader(is)));
			is.close();
		}
		closeGroup();
	}

	/**
	Build the s-expression.
	*/
	private void writeObject(Object thing) throws Exception {
		// With depth zero each branch returns once handled, so a MimeMessage, which is also a
		// MimePart, is not written a second time by the part branch.
		boolean once = HeaderWriter.depth != 0;
		if (thing instanceof MimeMessage) {
			MimeMessage message = (MimeMessage) thing;
			Object content = message.getContent();
	
			// A message whose content is a multipart or body part is written through that content;
			// its own part details are added only when depth is non-zero.
			if (content instanceof MimeMultipart ||
				content instanceof MimeBodyPart)
			{
				writeObject(content);
				if (once) {
					writePart(message);
				}
			}
			else {
				writePart(message);
			}
			if (!once) {
				return;
			}
		}

		if (thing instanceof MimePart) {
			MimePart part = (MimePart) thing;
			ContentType ct = MailUtils.safeContentType(part);
			// Parts matching this table type are multipart containers, so their content is
			// recursed into instead of being written as a leaf.
			if (ct.match(strings[3])) {
				writeObject((MimeMultipart) part.getContent());
				if (once) {
					writePart(part);
				}
			}
			else {
				// leaf part
				writePart(part);
			}
			if (!once) {
				return;
			}
		}

		if (thing instanceof MimeMultipart) {
			// Children come first and the subtype last, so two leaf parts give ((part1 ...) (part2
			// ...) "subtype").
			openGroup();
			MimeMultipart multipart = (MimeMultipart) thing;
			int count = multipart.getCount();
			for (int i = 0; i < count; i++) {
				writeObject((MimePart) multipart.getBodyPart(i));
				if (once) {
					break;
				}
			}
			writeString(MailUtils.multipartContentType(multipart).getSubType());
			closeGroup();
		}
	}

	public static void main(String[] args) {
		try {
			// Reads a message from the file segment named by a table entry and prints its dump;
			// any exception is printed as a stack trace.
			FileSegment fs = new FileSegment(strings[2]);
			MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), fs);
			MessageDumper md = new MessageDumper();
			System.out.println(md.dumpMessage(m));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Holds the two content types that writePart matches, the file name used by main, and the
	 * container type matched by writeObject, all decoded at class load.
	 */
	private static String[] strings;

	static {
		class Local {
			private char[] toXorChars(String s) {
				char[] result = s.toCharArray();
				if (result.length < 2) {
					result[0] ^= '>';
				}
				return result;
			}

			private String xorDecode(char[] arr) {
				int i = 0;
				for (i = 0; i < arr.length; i++) {
					int key = 0;
					switch (i % (5)) {
					case 0: key = '~'; break;
					case 1: key = 'F'; break;
					case 2: key = 'p'; break;
					case 3: key = 'c'; break;
					default: key = '>'; break;
					}
					arr[i] = (char)(arr[i] ^ key);
				}
				return new String(arr).intern();
			}
		}
		final Local local = new Local();
		strings = new String[4];
		strings[0] = local.xorDecode(local.toXorChars(""));
		strings[1] = local.xorDecode(local.toXorChars(""));
		strings[2] = local.xorDecode(local.toXorChars(""));
		strings[3] = local.xorDecode(local.toXorChars(""));
	}

}
