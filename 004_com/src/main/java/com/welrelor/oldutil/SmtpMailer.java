/*
 * Sends one message through the JDK's internal sun.net.smtp client. It names the sender and
 * recipient, prints the message to the stream the client opens, then closes that stream and the
 * server connection. Any IOException along the way is rethrown as a new IOException whose text is
 * errorPrefix followed by the original exception's text.
 */
package com.welrelor.oldutil;

import java.io.IOException;
import java.io.PrintStream;

import sun.net.smtp.SmtpClient;

public class SmtpMailer {
	private static String errorPrefix = xorDecode(toXorChars(""));
	public static void sendMail(String mailhost, String from, String to, String subject, String message) throws IOException {
		try {
			SmtpClient smtp = new SmtpClient(mailhost);
			smtp.from(from);
			smtp.to(to);
			PrintStream out = smtp.startMessage();
			out.print(message);
			out.close();
			smtp.closeServer();
		} catch (IOException ioe) {
			throw new IOException(errorPrefix+ioe.toString());
		}
	}
private static char[] toXorChars(String parm1) {
char[] chars = parm1.toCharArray();
if (chars.length < 2) {
chars[0] = (char) (chars[0] ^ 70);
}
return chars;
}

private static String xorDecode(char[] chars) {
int charCount = chars.length;
char[] myChars = chars;
for (int i = 0; i < charCount; ++i) {
int key;
switch (i % 5) {
default: {
key = 70;
break;
}
case 0: {
key = 7;
break;
}
case 1: {
key = 72;
break;
}
case 2: {
key = 122;
break;
}
case 3: {
key = 17;
}
}
myChars[i] = (char) (myChars[i] ^ key);
}
return new String(myChars).intern();
}
}
