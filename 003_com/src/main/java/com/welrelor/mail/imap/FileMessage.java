package com.welrelor.mail.imap;

import com.welrelor.freedom.common.UserKey;
import com.welrelor.mail.MailFile;
import com.welrelor.mail.printer.EnvelopeDumper;
import com.welrelor.mail.printer.MimeDumper;
import com.welrelor.util.Log;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class FileMessage implements MessagePart, Serializable
{
	private String content,body;
	private int size;
	private File file;
	private MimeMessage mimeMessage;
	private MailFile mailFile;
	private UserKey user;
	private long uid;
	private Mailbox folder;
    private static String[] messages = {
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars(""))};
	
	FileMessage(final Mailbox folder,final long uid,final File file,final UserKey user){
		this.file = file;
		this.size = (int)file.length();
		this.user = user;
		this.uid = uid;
		this.folder=folder;
	}

	public String getContentType() throws Exception {
		if(body == null){
			this.parseMimeMessage();
			body = new EnvelopeDumper().dump(this.mimeMessage);
		}
		return body;
	}
	
	public String getContent() throws Exception{
		if(content == null){
			this.parseMimeMessage();
			final MimeDumper dumper = new MimeDumper();
			try {
				this.content = dumper.dump(this.mimeMessage);
			} catch (final UnsupportedEncodingException ex) {
				Log.logMessageAndError(32, FileMessage.messages[3] + this.file.getAbsolutePath() + FileMessage.messages[2], ex);
				throw ex;
			} catch (final Exception ex2) {
				Log.logMessageAndError(30, FileMessage.messages[1] + this.file.getAbsolutePath(), ex2);
				throw ex2;
			}
		}
		return content;
	}
	
	private void parseMimeMessage() throws Exception{
		if (this.mimeMessage == null) {
			final String filePath = this.file.getAbsolutePath();
			Log.logLevel('\u001f', FileMessage.messages[0] + filePath);
			this.mailFile = new MailFile(filePath);
			this.mimeMessage = new MimeMessage(Session.getInstance(new Properties()), this.mailFile);
		}
	}

	public int getSize() {
		return this.size;
	}

	public void close() throws Exception {
		if (this.mailFile != null) {
			this.mailFile.release();
		}
	}

	// First step of decoding an obfuscated string literal.
	private static char[] xorChars(final String s) {
		final char[] charArray = s.toCharArray();
		if (charArray.length < 2) {
			final char[] array = charArray;
			final int n = 0;
			array[n] ^= '\u0004';
		}
		return charArray;
	}
	
	// Second step: XORs each character with a key that cycles over five values.
	private static String decodeString(final char[] array) {
		final int length = array.length;
		for (int index = 0; length > index; index++) {
			switch (index % 5) {
				case 0:
					array[index] ^= '\u0015';
					break;
				case 1:
					array[index] ^= '2';
					break;
				case 2:
					array[index] ^= '[';
					break;
				case 3:
					array[index] ^= 'l';
					break;
				default:
					array[index] ^= '\u0004';
					break;
			}
		}
		return new String(array).intern();
	}

}
