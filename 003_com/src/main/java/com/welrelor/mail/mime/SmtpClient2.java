package com.welrelor.mail.mime;

import com.welrelor.mail.smtp2.DotStuffingOutputStream;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamUtils;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;

/**
 * Simple client that sends a message to a mail server.
 */
public class SmtpClient2 {

	private String localHost;

	private OutputStream output;
	private InputStream input;
	private Collection recipients;
	private InputStream data;
	private String sender;
	private long timeout = 60000;

	private static String[] strings = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};


	/**
	 * Constructs a new SmtpClient with the given sender, recipients and
	 * content.
	 *
	 * @param localHost
	 * 				The local host name
	 * @param recipients
	 * 				A collection of recipient(s) (String)
	 * @param data
	 * 				An InputStream of the content to be sent
	 * @param sender
	 * 				The sender
	 */
	public SmtpClient2(String localHost,
			Collection recipients,
			InputStream data,
			String sender) {
		this.localHost = localHost;
		this.recipients = recipients;
		this.data = data;
		this.sender = sender;
	}

	/**
	 * Sends a message to the given host and port.
	 * 
	 * @param host
	 * 				The host name or IP to connect to
	 * @param port
	 * 				The port to connect to
	 * @return null if the message was successfully sent or a failure message
	 * 				if there was a problem.
	 */
	public String send(String host, int port) throws Exception {
		int toggle = HeaderRefreshingMultipart.toggle;
		Socket sock = null;

		try {
			sock = new Socket(host, port);
			sock.setSoTimeout((int)timeout);

			input = sock.getInputStream();
			output = sock.getOutputStream();

			String temp = readReply();
			if( !isPositiveReply(temp))
				return temp;

			writeLine(strings[2] + sender);
			temp = readReply();
			if( !isPositiveReply(temp))
				return temp;

			writeLine(strings[1] + localHost);
			temp = readReply();
			if( !isPositiveReply(temp))
				return temp;


			// one command per recipient
			for( Iterator i = recipients.iterator(); i.hasNext(); ) {
				String recipient = (String) i.next();
				writeLine(strings[3] + recipient);
				temp = readReply();
				if( !isPositiveReply(temp))
					return temp;
				if( toggle != 0) {
					TNode.enabled = !TNode.enabled;
					break;
				}
			}


			writeLine(strings[0]);
			temp = readReply();
			if( !isPositiveReply(temp))
				return temp;

			//Send Data
			OutputStream stream = new DotStuffingOutputStream(output);
			StreamCopier.getInstance().copy( data, stream);
			stream.flush();

			//Terminate the message
			output.write('\r');
			output.write('\n');
			output.write('.');
			output.write('\r');
			output.write('\n');

			//Check the reply
			temp = readReply();
			if( isPositiveReply(temp))
				return null;
			else
				return temp;

		} finally {
			StreamUtils.closeQuietly(output);
			StreamUtils.closeQuietly(input);
			if( sock != null) sock.close(); 
		}
	}


	/**
	 * Checks if the result of the previous command was successful
	 */
	boolean isPositiveReply(String s) {
		if( (s != null) && (s.length() > 0))
			return (s.charAt(0)=='2' || s.charAt(0)=='3');
		else
			return false;
	} 


	/**
	 * Reads lines from the server until the last line of a reply.
	 *
	 * @return String
	 * 				The reply
	 */
	private String readReply() throws Exception {
		String s;
		do {
			s = readLine();
			//Minimum length a proper status code + space
		} while( s.length() <= 4 || s.charAt(3) != ' ');

		return s;
	} 

	private String readLine() throws Exception {
		StringBuffer buff = new StringBuffer();
		char c;

		for( ; ; ) {
			int code = input.read();
			if( code == -1) {
				throw new EOFException(strings[4]);
			}
			else {
				c = (char) code;

				switch(c) {
				case '\r':
					//Just ignore it
					break;

				case '\n':
					//Finished
					return buff.toString();

				default:
					buff.append(c);
					break;
				}
			}
		}
	}


	/**
	 * Writes a "line" to the server. (Ensuring the line end
	 * characters are written correctly). 
	 */
	private void writeLine(String str) throws Exception {
		output.write(str.getBytes());
		output.write('\r');
		output.write('\n');
		output.flush();
	}


	/**
	 * Turns an encoded string into a character array; a single character
	 * is toggled on its own.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if( chars.length < 2) chars[0] ^= 0x08;

		return chars;
	}

	/**
	 * Decodes the characters with a repeating five-value XOR key.
	 */
	private static String xorDecode(char[] chars) {
		// XOR-Decode the chars.
		for( int i = 0, n = chars.length; i < n; i++) {

			chars[i] = (char) (chars[i] ^ (char) ( (i % 5 == 0)
					? 0x55
					: (i % 5 == 1)
					? 0x10
					: (i % 5 == 2)
					? 0x5D
					: (i % 5 == 3)
					? 0x5F
					: 0x08));
		}

		// Return the xor-decoded String.
		return new String(chars).intern();
	} 


}
