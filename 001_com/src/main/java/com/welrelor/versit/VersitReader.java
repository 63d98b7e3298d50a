package com.welrelor.versit;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
An input stream filter that reads a sequence of lines from the underlying
input stream, unquotes QUOTED-PRINTABLE filtered lines and extracts a series
of VersitObjects based on the content.
 */
public class VersitReader extends java.io.PushbackInputStream {

	/**
	Parse a single VersitObject from the input stream and return it.
	 */
	public VersitObject parse() throws Exception {
		VersitObject v;
		Property p = readProperty();
		// The first property must be BEGIN, and only a VCARD value is accepted. Properties are
		// then added until an END property, whose value is not checked.
		if (!p.getName().equalsIgnoreCase("BEGIN"))
			throw new VersitException("Incorrect format ('BEGIN:' expected)");
		String type = (String) p.getFirstValue();
		if (type.equalsIgnoreCase("VCARD")) {
			v = new VCard();
		} else
			throw new Exception("Unsupported VObject type: " + type);
		for (;;) {
			p = readProperty();
			if (p.getName().equalsIgnoreCase("END"))
				return v;
			v.addProperty(p);
		}
	}

	static final int ENCODING_7BIT = 0, ENCODING_8BIT = 1,
			ENCODING_QUOTED_PRINTABLE = 2, ENCODING_BASE64 = 3;

	/**
	Read an unfolded character from the stream.
	 */
	public int read() throws java.io.IOException {
		// unfold
		int b = super.read();
		if (b == -1)
			return -1;
		// In a quoted-printable value, CR LF ends the value with -1, unless the previous byte was
		// '='. In that case CR is returned and LF is pushed back, so the decoder sees the soft
		// break "=\r\n".
		if (inValue && encoding == ENCODING_QUOTED_PRINTABLE) {
			char ch = (char) b;
			if (ch == '\r') { // an incomplete lineBreak, ie "<CR>..." or
								// "<CR><CR>"
				int c = super.read(); // read an extra character
				char x = (char) c;
				if (x == '\n') { // "<CR><LF>"
					if (pendingSoftBreak) // previous character was '='
						// so this is a
						// line continuation
						unread(c); // (push "<LF>" back into the stream)
					else
						b = -1; // else end of line value, return EOF
				} else
					unread(c); // <CR> was not part of a linebreak
			}
			if (ch == '=')
				pendingSoftBreak = true;
			else
				pendingSoftBreak = false;
		} else if (inValue && encoding == ENCODING_BASE64) {
			// In base64 values a blank line (CR LF CR LF) ends the value. Other whitespace is
			// skipped by recursing once per character.
			char ch = (char) b;
			// unfold lines
			if (ch == '\r') {
				int n = super.read();
				if ((char) n == '\n') // "<CR><LF>"
				{
					int c = super.read(); // read an extra character
					if ((char) c == '\r') { // "<CR><LF><CR>"
						int x = super.read();
						if ((char) x == '\n') // "<CR><LF><CR><LF>"
							b = -1; // a blank line ends the value, return EOF
						else
							unread(x);
					} else
						unread(c);
				} else if (n != -1)
					unread(n);
			} else if (Character.isWhitespace(ch))
				return read(); // skip whitespace, return next char
		}
		return b;
	}

	private boolean pendingSoftBreak, inValue;

	private StringBuffer nameBuffer = new StringBuffer();

	private StringBuffer valueBuffer = new StringBuffer();

	private int encoding;

	private char delimiter;

	/**
	 * Doubles the buffer whenever a read fills all the remaining space, and stops at the first
	 * short read or -1. For 1500 bytes: fill 1024, grow to 2048, read 476, trim to 1500.
	 */
	private byte[] readBytes(InputStream in) throws IOException {
		int bufSize = 1024;
		byte[] buf = new byte[bufSize], buf2;
		int read, total = 0;
		for (;;) {
			int r = buf.length - total;
			read = in.read(buf, total, r);
			if (read == -1)
				break;
			total += read;
			if (read < r)
				break;
			buf2 = new byte[2 * bufSize];
			System.arraycopy(buf, 0, buf2, 0, bufSize);
			bufSize = 2 * bufSize;
			buf = buf2;
		}
		if (total != bufSize) {
			buf2 = new byte[total];
			System.arraycopy(buf, 0, buf2, 0, total);
			buf = buf2;
		}
		return buf;
	}

	/**
	Read a property value.
	 */
	private Object readValue() throws java.io.IOException, VersitException {
		valueBuffer.setLength(0);
		if (encoding == ENCODING_QUOTED_PRINTABLE) {
			// use the quoted-printable input stream filter
			InputStream in;
			try {
				in = MimeUtility.decode(this, "quoted-printable");
			} catch (MessagingException e) {
				throw new VersitException("Error in decoding: " + e.getMessage());
			}
			int c;
			// The decoder pulls bytes through read(), so it reaches EOF at the unfolded end of the
			// value. A decoded ';' ends one value.
			for (c = in.read(); c != -1; c = in.read()) {
				char ch = (char) c;
				if (ch == ';') {
					delimiter = ';';
					return valueBuffer.toString();
				}
				valueBuffer.append(ch);
			}
			String value = valueBuffer.toString();
			delimiter = '\r';
			return value;
		} else if (encoding == ENCODING_BASE64) {
			// use the BASE64 input stream filter
			InputStream in;
			try {
				in = MimeUtility.decode(this, "base64");
			} catch (MessagingException e) {
				throw new VersitException("Error in decoding: " + e.getMessage());
			}
			byte[] bytes = readBytes(in);

			// delimiter keeps ':' here, so readProperty stores a single byte array and stops.
			return bytes;
		} else if (encoding == ENCODING_8BIT) {
			throw new VersitException("8BIT encoding not supported");
		} else {
			for (;;) {
				int b = read();
				if (b == -1)
					throw new VersitException("Unexpected end of stream");
				char ch = (char) b;
				if (ch == ';') {
					delimiter = ';';
					return valueBuffer.toString();
				} else if (ch == '\\') {
					ch = (char) read();
					if (ch == ';') {
						// \; = ;
						valueBuffer.append(ch);
					} else {
						valueBuffer.append('\\');
						valueBuffer.append(ch);
					}
				} else if (ch == '\r') {
					// After CR the next byte is taken as LF. A following whitespace marks a folded
					// line; anything else is pushed back for the next property.
					b = read(); // skip \n
					ch = (char) (b = read());
					if (Character.isWhitespace(ch)) { // folded line
						// skip leading whitespace
						do
							b = read();
						while (Character.isWhitespace((char) b));
						ch = (char) b;

						if (b != -1)
							unread(ch);
					} else {
						if (b != -1)
							unread(ch);
						delimiter = '\r';
						return valueBuffer.toString();
					}
				} else {
					if (ch == -1)
						throw new VersitException("Unexpected end of input.");
					valueBuffer.append(ch);
				}
			}
		}
	}

	// no support for 8BIT encoding
	public Property readProperty() throws java.io.IOException, VersitException {
		Parameter param;
		Object value;

		// default to 7BIT
		encoding = ENCODING_7BIT;

		Property prop = new Property(readToken());
		// A parameter without '=' is kept with a null name; e.g. "TEL;WORK:" gives Parameter(null,
		// "WORK"). Encoding values are consumed rather than stored, whatever the parameter name.
		while (delimiter == ';') {
			String token = readToken();
			String paramValue;
			if (delimiter == '=') {
				paramValue = readToken();
			} else {
				paramValue = token;
				token = null;
			}
			param = new Parameter(token, paramValue);

			if (paramValue.equalsIgnoreCase("QUOTED-PRINTABLE")) {
				encoding = ENCODING_QUOTED_PRINTABLE;
				// Reset so that an '=' left from an earlier property cannot turn the first CR LF
				// into a continuation.
				pendingSoftBreak = false;
			} else if (paramValue.equalsIgnoreCase("BASE64")) {
				encoding = ENCODING_BASE64;
			} else if (paramValue.equalsIgnoreCase("8BIT")) {
				encoding = ENCODING_8BIT;
			} else if (paramValue.equalsIgnoreCase("7BIT")) {
				// does nothing
			}

			else if (token != null && token.equalsIgnoreCase("ENCODING"))
				throw new VersitException("Unsupported encoding: " + paramValue);
			else
				prop.addParameter(param);
		}
		// inValue is true only while a value is read, so the encoding-specific unfolding in read()
		// applies to values alone.
		if (delimiter == ':') {
			do {
				inValue = true;
				value = readValue();
				inValue = false;
				prop.addValue(value);
			} while (delimiter == ';');
		}

		return prop;
	}

	/**
	Read a series of printable characters from the stream, excluding any
	whitespace.
	 */
	private String readToken() throws java.io.IOException, VersitException {
		nameBuffer.setLength(0);
		for (;;) {
			int b = read();
			if (b == -1)
				throw new VersitException("Unexpected end of stream");
			char ch = (char) b;
			// Whitespace and line breaks are dropped anywhere in a token. The stopping character
			// is left in delimiter.
			if (ch == ';' || ch == ':' || ch == '=') {
				delimiter = ch;
				return nameBuffer.toString();
			}
			if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
				nameBuffer.append(ch);
		}
	}

	/**
	Constructor taking the underlying InputStream.
	 */
	public VersitReader(InputStream in) {
		// Pushback capacity is 20 bytes, and each unread call here pushes back one byte.
		super(in, 20);
	}

}
