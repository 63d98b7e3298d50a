/*
 * Parses line-oriented component text into a tree of VersitComponent objects, one content line at
 * a time. readRootComponent reads the opening line and passes its value to parseComponent.
 * parseComponent loops over readContentLine and recurses for each nested strings[1] line until a
 * strings[14] line closes the component. readContentLine uses readName for the name and parameters
 * and readValue for each value, and all three share the delimiter, encoding and charset fields, so
 * one instance serves one parse at a time. For quoted-printable and base64 values, MimeUtility
 * decodes characters pulled through ReaderBackedStream from the overridden read(), which returns
 * -1 at the end of the value while decodingValue is set.
 */
package com.welrelor.versit;

import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * Reads component information from a stream of data.
 */
public class VersitReader extends PushbackReader {
    
    /**
     * Reused for each quoted-printable value; it collects decoded bytes before they become a
     * String in the current charset.
     */
    private ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
    /**
     * Reused by readName and cleared at the start of each call.
     */
    private StringBuffer nameBuffer = new StringBuffer();
	/**
	 * Reused by the plain-text path of readValue and cleared at the start of each call.
	 */
	private StringBuffer valueBuffer = new StringBuffer();
	/**
	 * The character that ended the last name or value. readName sets ';', ':' or '='; readValue
	 * sets ';', or '\r' when the line has ended. readContentLine loops and branches on this value.
	 */
	private char delimiter;
	/**
	 * One of the ENCODING_ constants. It is reset to 7-bit for each content line and changed only
	 * by an encoding parameter.
	 */
	private int encoding;
    /**
     * Charset used to turn decoded quoted-printable bytes into text. It is reset to strings[20]
     * for each line and replaced by a strings[25] parameter.
     */
    private String charset;
    /**
     * True when the last character read inside a quoted-printable value was '=', so a following
     * CRLF is a soft line break and is handed to the decoder.
     */
    private boolean softLineBreak;
    /**
     * True only while readValue runs. read() applies its encoding-specific line handling only when
     * this is set, so names and parameters see raw characters.
     */
    private boolean decodingValue;

    /**
     * Adapter handed to MimeUtility.decode; readValue clears its eof flag before each decoded
     * value.
     */
    private ReaderBackedStream bodyStream = new ReaderBackedStream();
    
    /**
     * Compiled in the static block after the strings table; it normalises line breaks in decoded
     * quoted-printable text.
     */
    private static Pattern newlinePattern;
    private static Set rawValueNames;
  
	static {
	    // values of these properties are not split at ';'
	    rawValueNames = new HashSet();
	    rawValueNames.add(unscramble(scramble("")));
	    rawValueNames.add(unscramble(scramble("")));
	    rawValueNames.add(unscramble(scramble("")));
	    rawValueNames.add(unscramble(scramble("")));
	    rawValueNames.add(unscramble(scramble("")));
	    rawValueNames.add(unscramble(scramble("")));
	    rawValueNames.add(unscramble(scramble("")));
        rawValueNames.add(unscramble(scramble("")));
	}
	
	/**
	 * Values for the encoding field; readValue rejects ENCODING_8BIT with an exception.
	 */
	static final int ENCODING_7BIT = 0;
	static final int ENCODING_8BIT = 1;
	static final int ENCODING_QUOTED_PRINTABLE = 2;
	static final int ENCODING_BASE64 = 3;
    
	public VersitReader(Reader reader) {
		// The pushback buffer holds 20 characters, which leaves room for the characters unread
		// after peeking past a line break.
		super(reader, 20);
	}
    
    /**
     * Read a property name or property parameter name up until the point
     * an '=', ':' or ';' is observed. Whitespace is ignored unless
     * between double quotes.
     * 
     * This is a character-based method; encoding values are ignored. 
     * 
     * @return the property or property parameter name or stripped quotes
     */
	private String readName() throws IOException, VersitException {
	    nameBuffer.setLength(0);
	    boolean inQuotes = false;
	    
	    while (true) {
	        int r = read();
            // End of input before a delimiter throws, so a truncated line fails here instead of
            // yielding a partial name.
            if (r == -1) {
                throw new VersitException(strings[0]);
            }
            
            char c = (char) r;
            // A delimiter ends the name even inside quotes, because this test runs before the
            // quote state is consulted.
            if (c == ';' || c == ':' || c == '=') {
                delimiter = c;
                break;
            }
            // Outside quotes, blanks and line breaks are dropped, so " a b=" reads as "ab".
            if (inQuotes || (c != ' ' && c != '\t' && c != '\r' && c != '\n')) {
            	nameBuffer.append(c);
            }
            // The quote character is appended before the state toggles, so stripQuotes can remove
            // the pair at the end.
            if (c == '\"') {
                inQuotes = !inQuotes;
            }
	    }
        return StringUtils.stripQuotes(nameBuffer.toString());
	}
	
	/**
	 * Read the next content line. After this method is finished the position
	 * will be set above the following content line or eof.
	 */
	public Property readContentLine() throws IOException, VersitException {

	    // Per-line state is reset first, so an encoding or charset never carries over from the
	    // previous line.
	    encoding = ENCODING_7BIT;
	    charset = strings[20];
	    
	    // The name is uppercased, so the rawValueNames lookup and the checks in parseComponent see
	    // a single case.
	    String name = readName().toUpperCase();
	    Property prop = new Property(name);
	    
	    // Each ';' introduces one parameter. The loop ends once a name or parameter value is ended
	    // by ':' or '='.
	    while (delimiter == ';') {
	        String paramName = readName();
	        String paramValue;

	        if (delimiter == '=') {
	            paramValue = readName();
			} else {
			    // A parameter without '=' keeps its text as the value and gets a null name, so
			    // ";X:" yields name null and value X.
			    paramValue = paramName;
			    paramName = null;
			}
	        NameValuePair pair = new NameValuePair(paramName, paramValue);
	        
	        // Unnamed parameters and parameters named strings[18] are matched against the encoding
	        // names; a recognised encoding is consumed and not added to the property.
	        if (paramName == null || paramName.equalsIgnoreCase(strings[18])) {
	            
	            if (paramValue.equalsIgnoreCase(strings[19])) {
	                encoding = ENCODING_QUOTED_PRINTABLE;
	                // Clears any soft-break state left over from an earlier value.
	                softLineBreak = false;
	            }
	            else if (paramValue.equalsIgnoreCase(strings[24])) {
	                encoding = ENCODING_BASE64;
	            }
	            else if (paramValue.equalsIgnoreCase(strings[23])) {
	                encoding = ENCODING_8BIT;
	            }
	            else if (paramValue.equalsIgnoreCase(strings[22])) {
	                encoding = ENCODING_7BIT;
	            }
	            else {
	                // An unknown value is an error only when the parameter was named strings[18];
	                // an unnamed one is kept as an ordinary parameter.
	                if (paramName != null) {
                        throw new VersitException(strings[17] + paramValue);
	                }

                    prop.addParam(pair);
	            }
	        }
	        else if (paramName != null && paramName.equalsIgnoreCase(strings[25])) {
	        	// Charset parameters are consumed and not added to the property.
	        	charset = paramValue;
	        } else {
			        prop.addParam(pair);
	        }

	    } 

	    // Values are read only after a ':'; for any other delimiter the property is returned with
	    // no values.
	    if (delimiter == ':') {
	        // In raw mode readValue ignores ';', so the rest of the line becomes a single value.
	        boolean rawMode = name.startsWith(strings[21]) || rawValueNames.contains(name);
	        // each value separated by ';' is appended to the property
	        do {              
	            // decodingValue brackets readValue so that read() applies its line handling only
	            // to value text.
	            decodingValue = true;
	            Object value = readValue(rawMode);
	            decodingValue = false;
	            prop.appendValue(value);
	        } while (delimiter == ';');
	    }
	    return prop;
	}

	private Object readValue(boolean rawMode) throws IOException, VersitException {

	    valueBuffer.setLength(0);
	    
	    if (encoding == ENCODING_QUOTED_PRINTABLE) {
	        
	        InputStream decodedStream;
	        try {
                // The end of the previous value left the adapter returning -1, so eof must be
                // cleared before a new decoder reads from it.
                bodyStream.eof = false;
	        	decodedStream = MimeUtility.decode(bodyStream, strings[7]);
            } catch (MessagingException e) {
                throw new VersitException(strings[8] + e.getMessage());
            }
	        rawBytes.reset();
	        // The ';' check runs on decoded bytes, so in non-raw mode each ';' ends the current
	        // value and the next call continues from there.
	        int b = decodedStream.read();
	        while (b != -1) {
	            if (b == ';' && rawMode == false) {
	            	delimiter = ';';
	            	return rawBytes.toString(charset);
	            }
	            rawBytes.write(b);
	        	b = decodedStream.read();
	        }

	        // '\r' tells readContentLine that the line has ended, which stops its value loop.
	        delimiter = '\r';
            String value = rawBytes.toString(charset);

            value = newlinePattern.matcher(value).replaceAll("\n");
            
            return StringUtils.removeSpecialChars(value);
	    }
	    

	    // A base64 value is returned whole as a byte[] rather than a String and is never split at
	    // ';'.
	    if (encoding == ENCODING_BASE64) {
	        
	        InputStream decodedStream;
	        try {
                bodyStream.eof = false;
                // Uses the same adapter as the quoted-printable path, with the encoding name held
                // in strings[4].
                decodedStream = MimeUtility.decode(bodyStream, strings[4]);
            } catch (MessagingException e) {
                throw new VersitException(strings[8] + e.getMessage());
            }
	
			return readBytes(decodedStream);
	    }
	    
	    if (encoding == ENCODING_8BIT) {
	        throw new VersitException(strings[5]);
	    }
	    
        while (true) {
            int b = read();
            if (b == -1) {
                throw new VersitException(strings[0]);
            }
            char c = (char) b;
            if (c == ';' && rawMode == false) {
                delimiter = ';';
                return StringUtils.removeSpecialChars(valueBuffer.toString());
            }
            // A backslash escapes the next character: "\n" becomes a newline, and any other
            // character, such as ';', is kept literally without splitting the value.
            if (c == '\\') {
                char n = (char) read();
                if (n == 'n') n = '\n';
                valueBuffer.append(n);
                continue;
            }
            if (c == '\r' || c == '\n') {
                // A CR is assumed to be followed by LF, and that character is discarded without
                // checking.
                if (c == '\r') {
                    // read past the assumed \n
                    read();
                }
                // is the next char a tab or a space?
                char n = (char) read();
                // A line that starts with a space or tab continues the value, and the break and
                // the blank are dropped, so "ab\r\n cd" gives "abcd".
                if (n == ' ' || n == '\t') {
                    continue;
                }
                // not folded - this is the end of the line
                unread(n);
                break;
            }
            if (c == -1) {
                throw new VersitException(strings[6]);
            }
            valueBuffer.append(c);
        }
        delimiter = '\r';
        
        String value = valueBuffer.toString();
        
        return StringUtils.removeSpecialChars(value);
	}

	private byte[] readBytes(InputStream stream) throws IOException {
		// Starts with a 1024-byte buffer, doubles it while reads keep filling it, and trims the
		// result to the byte count.
		byte[] buffer = new byte[1024];
		int n;
		int total = 0;
		do {
			int space = buffer.length - total;
			// Each pass fills the buffer from total to its end.
			n = stream.read(buffer, total, space);
			if (n == -1) {
				break;
			}
			total += n;
			// a short read is taken as the end of the data
			if (n < space) {
				break;
			}
			// A full read means more data may follow, so 1024 bytes read in full grows the buffer
			// to 2048, and the next read targets the upper 1024.
			byte[] nbuff = new byte[buffer.length * 2];
			System.arraycopy(buffer, 0, nbuff, 0, buffer.length);
			buffer = nbuff;
		} while (true);
		// Trims the buffer so that the array length equals the number of bytes read.
		if (total != buffer.length) {
			byte[] nbuff = new byte[total];
			System.arraycopy(buffer, 0, nbuff, 0, total);
			buffer = nbuff;
		}
		return buffer;
	}

	@Override
	public int read() throws IOException {
	    int c = super.read();
	    
	    if (c != -1) {
	        // quoted-printable: folded lines are joined, an unfolded line
	        // break ends the value unless a '=' came just before it
		    if (decodingValue && encoding == ENCODING_QUOTED_PRINTABLE) {
		        char c0 = (char) c;
		        // A CR that is not followed by LF is returned as is, and the peeked character goes
		        // back to the stream.
		        if (c0 == '\r') {
		            int next = super.read();
		            char c1 = (char) next;
		            if (c1 != '\n') {
		                unread(next);
		            }
		            else {
		                // a soft line break is passed on to the decoder
		                if (softLineBreak) {
		                    unread(next);
		                }
		                else {
		                	// is there whitespace after the line break?
		                    int after = super.read();
		                    if (after == ' ' || after == '\t') {
	                            // folded line: skip \r\n followed by whitespace
	                            return read();
		                    }
		                    unread(after);
		                    // A CRLF with no '=' before it and no blank after it ends the value.
		                    // The decoder sees -1 as end of stream, and the character after the
		                    // break stays for the next line.
		                    c = -1;
		                }
		            }
		        }

		        // remember whether the next character follows a '=' sign
		        if (c0 == '=') {
		            softLineBreak = true;
		        }
		        else {
			        softLineBreak = false;
		        }
		        
		    }
		    
		    
		    // base64: line breaks are passed on to the decoder, an empty line
		    // or a line holding a single space ends the value
	        if (decodingValue && encoding == ENCODING_BASE64) {
		        char c0 = (char) c;
		        if (c0 == '\r') {
		            if ((char) super.read() != '\n') {
		                return c;
		            }
		            int next = super.read();
		            char c2 = (char) next;
		            // An empty line, CRLF CRLF, ends the value: c becomes -1 and is returned at
		            // the end of this branch.
		            if (c2 == '\r') {
		                int after = super.read();
		                if ((char) after == '\n') {
		                    // end of the value: return -1 to force a decode
		                    // in the caller method
		                    c = -1;
		                }
		                else {
		                    unread(after);
		                }
		            }
		            else if (c2 == ' ') {
		                int after = super.read();
		                if ((char) after == '\r') {
		                    int last = super.read();
		                    if ((char) last == '\n') {
		                        return -1;
		                    }
		                    unread(last);
		                }
		                else {
		                    unread(after);
		                }
		            }
		            else {
		                unread(next);
		            }
		            return c;
		        }
	        }

		    // other whitespace inside a base64 value is skipped
	        if (decodingValue && encoding == ENCODING_BASE64) {
		        char c0 = (char) c;
	            // Other whitespace is skipped by recursing, so the decoder receives only the
	            // encoded characters and the CRs passed through above.
	            if (Character.isWhitespace(c0)) {
	                return read();
	            }
	        }
	    }
	    return c;
	}
	
	/**
	 * Read components. This method assumes the stream is positioned ready to
	 * read a component. It returns when the end of the component is read.
	 */
	public VersitComponent parseComponent(final String componentName) throws Exception {
	    VersitComponent self;
        // The trimmed name picks the concrete component class; an unknown name gets an anonymous
        // component that reports the name uppercased.
        final String name = componentName.trim();
        if (name.equalsIgnoreCase(strings[16])) {
            self = new VCardComponent();
        }
        else if (name.equalsIgnoreCase(strings[13])) {
            self = new VEvent();
        }
        else if (name.equalsIgnoreCase(strings[12])) {
        	self = new DateRangeComponent();
        }
        else if (name.equalsIgnoreCase(strings[15])) {
        	self = new VCalendarComponent();
        }
        else if (name.equalsIgnoreCase(strings[11])) {
        	self = new VCardContainer();
        }
        else if (name.equalsIgnoreCase(strings[9])) {
        	self = new TimeZoneComponent();
        }
        else if (name.equalsIgnoreCase(strings[10])) {
        	self = new TimeZoneObservance();
        }
	    else {
			self = new VersitComponent() {
				@Override
				String getName() {
					return name.toUpperCase();
				}
			};
		}
        
        // Reads content lines until the first strings[14] line, whatever that line's value is.
        while (true) {
            Property prop = readContentLine();
            final String key = prop.getName();
            
            if (key.equalsIgnoreCase(strings[14])) {
                break;
            }
            
            if (key.equalsIgnoreCase(strings[1])) {
            	// A nested strings[1] line recurses, so the child consumes lines up to its own
            	// closing line before this loop continues.
            	VersitComponent child = parseComponent((String) prop.getValue());
                self.addChild(child);
                if (Log.isLevelEnabled(2)) {
                    Log.logLevel(2, child.toString());
                }
            }
            else {
	            // Every other line, including repeated names, is added to this component as a
	            // property.
	            self.addProperty(prop);
            }
        }
        
        return self;
	}
	
	/**
	 * Reads the root component from the stream. The stream should be
	 * at the first character when this method is called and this
	 * method should only be called once for each stream.
	 */
	public VersitComponent readRootComponent() throws Exception {
	    Property prop = readContentLine();
	    // The first line must be named strings[1]; otherwise the exception message includes the
	    // name that was found.
	    if (!(prop.getName().equalsIgnoreCase(strings[1]))) {
	        throw new VersitException(strings[3] + prop.getName() + strings[2]);
	    }
	    return parseComponent((String) prop.getValue());
	}

    /**
     * A byte view over the enclosing reader's read(), so the line handling there shapes what the
     * decoder sees.
     */
    private class ReaderBackedStream extends InputStream {

        boolean eof;
        
        @Override
        public int read() throws IOException {
            // Once -1 has been seen, the stream keeps returning -1, so the decoder cannot read
            // past the end of the value; readValue clears eof for the next value.
            if (eof) return -1;
            int b = VersitReader.this.read();
            if (b == -1) {
                eof = true;
            }
            return b;
        }
        
    }
    
	/**
	 * Message and keyword table, indexed by the numbers shown beside each entry.
	 */
	private static String[] strings = new String[] {
		unscramble(scramble("")),//0
		unscramble(scramble("")),//1
		unscramble(scramble("")),//2
		unscramble(scramble("")),//3
		unscramble(scramble("")),//4
		unscramble(scramble("")),//5
		unscramble(scramble("")),//6
		unscramble(scramble("")),//7
		unscramble(scramble("")),//8
		unscramble(scramble("")),//9
		unscramble(scramble("")),//10
		unscramble(scramble("")),//11
		unscramble(scramble("")),//12
		unscramble(scramble("")),//13
		unscramble(scramble("")),//14
		unscramble(scramble("")),//15
		unscramble(scramble("")),//16
		unscramble(scramble("")),//17
		unscramble(scramble("")),//18
		unscramble(scramble("")),//19
		unscramble(scramble("")),//20
		unscramble(scramble("")),//21
		unscramble(scramble("")),//22
		unscramble(scramble("")),//23
		unscramble(scramble("")),//24
		unscramble(scramble("")),//25
    };
    static {
        // Runs after the strings table has been built; the resulting pattern is used by readValue
        // for quoted-printable text.
        newlinePattern = Pattern.compile(unscramble(scramble("")));
    }
	private static char[] scramble(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ '&');
		}
		return chars;
	}
	/**
	 * XORs each character with a five-character cycling key and interns the resulting string.
	 */
	private static String unscramble(char[] chars) {
		int q = chars.length;
		for (int i = 0; q > i; i++) {
			chars[i] = (char) (chars[i] ^ (0 + (i % 5 == 0 ? '}' : i % 5 == 1 ? 'F' : i % 5 == 2 ? 'f' : i % 5 == 3 ? 'k' : '&')));
		}
		return new String(chars).intern();
	}

}
