/*
 * Turns a character stream of content lines into VersitObject trees. readComponent reads the first
 * line, and createComponent picks a component type from that line's value. It then adds each
 * following line as a property, or reads a nested opening line as a recursive child, until the
 * closing line. readContentLine splits one line into name, parameters and values through readName
 * and readValue. Its parameter handling sets the shared state and charsetName fields, which
 * readValue and the overridden read use to decode quoted-printable or base64 values through a
 * byte-stream adapter over this reader.
 */
package com.welrelor.versit;

import com.welrelor.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class ContentLineReader extends PushbackReader {

   /**
    * Reused buffer for quoted-printable bytes. It is reset at the start of each value and turned
    * into text with charsetName.
    */
   private ByteArrayOutputStream decodedBytes = new ByteArrayOutputStream();
   private StringBuffer nameBuffer = new StringBuffer();
   private StringBuffer valueBuffer = new StringBuffer();

   private static String[] strings = {
         xorDecode(stringToChars("")),			//0
         xorDecode(stringToChars("")),	//1
         xorDecode(stringToChars("")),					//2
         xorDecode(stringToChars("")),				//3
         xorDecode(stringToChars("")),						//4
         xorDecode(stringToChars("")),						//5
         xorDecode(stringToChars("")),							//6
         xorDecode(stringToChars("")),								//7
         xorDecode(stringToChars("")),								//8
         xorDecode(stringToChars("")),								//9
         xorDecode(stringToChars("")),								//10
         xorDecode(stringToChars("")),								//11
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),								//15
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
   };


   /**
    * Byte view of this same reader. MimeUtility decoders pull from it, so their input passes
    * through the overridden read and stops where read reports -1 at the value's end.
    */
   private ContentLineInputStream streamAdapter = new ContentLineInputStream(this);
   /**
    * Encoding of the current line's values, one of the ENCODING_ constants. It is reset to
    * ENCODING_DEFAULT for each line and changed by encoding parameters.
    */
   private int state;
   private String charsetName;
   /**
    * True when the previous quoted-printable character was '=', so that a following CR LF is a
    * soft break which read leaves in the stream.
    */
   private boolean softBreak;
   /**
    * Raised only while readValue runs, so read applies its decoding rules to values but not to
    * names and parameters.
    */
   private boolean inValue;
   /**
    * Character that ended the last name or value: ';', ':' or '=' from readName, and ';' or '\r'
    * from readValue. Callers branch on it.
    */
   private char separator;
   private static Pattern newlinePattern = Pattern.compile(
         xorDecode(stringToChars("")));
   final static int ENCODING_DEFAULT = 0,
         ENCODING_UNKNOWN = 1,
         ENCODING_QUOTED_PRINTABLE = 2,
         ENCODING_BASE64 = 3;

   public ContentLineReader (Reader r) {
      // A pushback capacity of 20 leaves room for the characters read unreads while looking ahead
      // across line breaks, and for readValue's unread of the next line's first character.
      super(r, 20);
   }

   /**
    * Reads up to the next ';', ':' or '=', records that character in separator and returns the
    * collected text through TextUtils.stripQuotes. Blanks and line breaks are dropped outside
    * double quotes and kept inside them, but the three separators end the name even inside quotes.
    * Example: from 'TYPE =' it returns TYPE with separator '='. End of input throws
    * VersitException.
    */
   private String readName() throws IOException, VersitException {
      nameBuffer.setLength(0);
      boolean inquote = false;
      while (true) {
         int i = read();
         if (i == -1)
            throw new VersitException(strings[4]);
         char c = (char)i;
         if (c == ';' || c == ':' || c == '=') {
            separator = c;
            return TextUtils.stripQuotes(nameBuffer.toString());
         }
         if (inquote || (c != ' ' && c != '\t' && c != '\r' && c != '\n')) {
            nameBuffer.append(c);
         }
         // The quote flag toggles after the quote is appended, so both quote characters reach
         // stripQuotes.
         if (c == '"') inquote = !inquote;
      }
   }

   /**
    * Resets the encoding and charset for each line, then reads the name and loops over
    * ';'-separated parameters. After a ':' it reads one value per ';'-separated segment. 'X=Y'
    * gives parameter name X and value Y, while a bare 'Y' gets a null name.
    */
   public ContentLine readContentLine () throws IOException, VersitException {
      boolean reuseFlag = VersitObject.reuseFlag;
      state = ENCODING_DEFAULT;
      charsetName = strings[16];
      String name = readName();
      ContentLine contentline = new ContentLine(name);
      while (separator == ';') {
         name = readName();
         String value;
         if (separator == '=') {
            value = readName();
            if (reuseFlag) {
               value = name;
               name = null;
            }
         } else {
            // a parameter without '=' is a bare value
            value = name;
            name = null;
         }
         NameValuePair namevaluepair = new NameValuePair(name, value);
         // Labelled block, so each recognised case can skip the remaining checks with break
         // parameter. Encoding values set state and are not stored as parameters.
         parameter: {
            if ((name == null) || (name.equalsIgnoreCase(strings[15]))) {
               if (value.equalsIgnoreCase(strings[10])) {
                  state = ENCODING_QUOTED_PRINTABLE;
                  softBreak = false;
                  if (!reuseFlag) break parameter;
               }
               if (value.equalsIgnoreCase(strings[11])) {
                  state = ENCODING_BASE64;
                  if (!reuseFlag) break parameter;
               }
               if (value.equalsIgnoreCase(strings[9])) {
                  state = ENCODING_UNKNOWN;
                  if (!reuseFlag) break parameter;
               }
               if (value.equalsIgnoreCase(strings[14])) {
                  state = ENCODING_DEFAULT;
                  if (!reuseFlag) break parameter;
               }
               // An encoding parameter given by name must carry one of the four recognised values.
               // An unrecognised bare value falls through and is kept as an ordinary parameter.
               if (name != null)
                  throw new VersitException(strings[12] + value);
               contentline.addParameter(namevaluepair);
               if (!reuseFlag) break parameter;
            }
            // The charset parameter is consumed into charsetName, which readValue uses to turn
            // quoted-printable bytes into text. Every other named parameter is stored on the line.
            if ((name != null) && (name.equalsIgnoreCase(strings[13]))) {
               charsetName = value;
               if (reuseFlag) contentline.addParameter(namevaluepair);
            } else {
               contentline.addParameter(namevaluepair);
            }
         }
         if (reuseFlag) break;
      }
      // Values are read only after ':'. A line whose name or last parameter ends at '=' returns
      // with no value.
      if (separator == ':') {
         do {
            // inValue is raised only around readValue, so read's encoding-specific line handling
            // never touches names.
            inValue = true;
            Object obj = readValue();
            inValue = false;
            contentline.appendValue(obj);
         } while (separator == ';');
      }
      return contentline;
   }

   /**
    * Returns one value segment. Default and quoted-printable encodings give text, base64 gives a
    * byte array, and the unknown encoding throws. separator becomes ';' when another segment
    * follows and '\r' when the line ended, which stops readContentLine's value loop.
    */
   private Object readValue () throws IOException, VersitException {
      boolean reuseFlag = VersitObject.reuseFlag;
      valueBuffer.setLength(0);
      if (state == ENCODING_QUOTED_PRINTABLE) {
         InputStream inputstream;
         try {
            // The decoder reads bytes through streamAdapter, that is through this reader's read,
            // which reports -1 where the value line ends.
            inputstream = MimeUtility.decode(streamAdapter, strings[0]);
         }
         catch(MessagingException messagingexception) {
            throw new VersitException(strings[2] + messagingexception.getMessage());
         }
         decodedBytes.reset();
         int i = inputstream.read();
         while (i != -1) {
            if (i == ';') {
               separator = ';';
               return decodedBytes.toString(charsetName);
            }
            decodedBytes.write(i);
            i = inputstream.read();
            if (reuseFlag) break;
         }
         separator = '\r';
         String s = decodedBytes.toString(charsetName);
         return newlinePattern.matcher(s).replaceAll("\n");
      }
      if (state == ENCODING_BASE64) {
         InputStream inputstream;
         try {
            inputstream = MimeUtility.decode(streamAdapter, strings[5]);
         } catch (MessagingException messagingexception) {
            throw new VersitException(strings[2] + messagingexception.getMessage());
         }
         // The base64 value ends at the empty line that read turns into -1, and the decoded bytes
         // are returned whole.
         return readBytes(inputstream);
      }
      if (state == ENCODING_UNKNOWN) {
         throw new VersitException(strings[1]);
      }
      // Unencoded values are handled here. '\;' becomes ';', other backslash pairs keep both
      // characters, and a line break followed by a space or tab is a folded line whose break and
      // leading blanks are removed. Example: a\;b yields a;b, while a\nb stays a\nb.
      char c2;
      while (true) {
         int c0 = read();
         if (c0 == -1)
            throw new VersitException(strings[4]);
         char c = (char) c0;
         if (c == ';') {
            separator = ';';
            return valueBuffer.toString();
         }
         if (c == '\\') {
            char c1 = (char) read();
            if (c1 == ';') {
               valueBuffer.append(c1);
               if (reuseFlag) {
                  valueBuffer.append(c);
                  valueBuffer.append(c1);
               }
            }
            else {
               valueBuffer.append(c);
               valueBuffer.append(c1);
            }
            if (!reuseFlag) continue;
         }
         if (c != '\r' && c != '\n') {
            if (c == -1)
               throw new VersitException(strings[3]);
            valueBuffer.append(c);
            continue;
         }
         // The character after CR is discarded, treating CR LF as one break, so c2 becomes the
         // first character of the next line.
         if (c == '\r') read();
         c2 = (char) read();
         if (c2 != ' ' && c2 != '\t') break;
         // folded line: skip the leading whitespace of the continuation
         do
            c2 = (char) read();
         while (c2 == ' ' || c2 == '\t');
         if (c2 != (char) -1) unread(c2);
         if (reuseFlag) break;
      }
      // Pushes back the next line's first character so the following readContentLine starts with
      // it. A (char) -1 marks end of input and is not pushed back.
      if (c2 != (char) -1) unread(c2);
      separator = '\r';
      return valueBuffer.toString();
   }

   /**
    * Reads the stream into a buffer that starts at 1024 bytes and doubles whenever a read fills
    * the free space, then trims the buffer to the byte count. Example with 1500 bytes: the first
    * read fills 1024, the buffer grows to 2048, and the next read returns 476, fewer than the 1024
    * asked for, so the loop stops. The result is then copied into a 1500-byte array.
    */
   private byte[] readBytes (InputStream inputstream) throws IOException {
      boolean reuseFlag = VersitObject.reuseFlag;
      int i = 0x400;
      byte buffer[] = new byte[i];
      int j = 0;
      do {
         int k = i - j;
         int l = inputstream.read(buffer, j, k);
         if (l == -1 && !reuseFlag) break;
         j += l;
         if (l < k && !reuseFlag) break;
         int newSize = 2 * i;
         byte larger[] = new byte[newSize];
         System.arraycopy(buffer, 0, larger, 0, i);
         i = newSize;
         buffer = larger;
      } while (!reuseFlag);
      if (j != i) {
         byte result[] = new byte[j];
         System.arraycopy(buffer, 0, result, 0, j);
         buffer = result;
      }
      return buffer;
   }

   /**
    * Inside an encoded value, decides from line breaks where the value stops and returns -1 there.
    * The decoders reading streamAdapter see that -1 as end of stream. Outside values, and for
    * default encoding, characters pass through unchanged.
    */
   public int read () throws IOException {
      boolean reuseFlag = VersitObject.reuseFlag;
      int i = super.read();
      if (i == -1) return i;
      if (inValue && state == ENCODING_QUOTED_PRINTABLE) {
         char c = (char)i;
         lineBreak: {
            if (c == '\r') {
               int j = super.read();
               char c1 = (char)j;
               if (c1 != '\n') unread(j);
               else {
                  // a soft line break is left to the quoted-printable decoder
                  if (softBreak) {
                     // Pushing LF back lets the decoder receive '=', CR, LF and drop it as a soft
                     // break.
                     unread(j);
                     if (!reuseFlag) break lineBreak;
                  }
                  int k = super.read();
                  // A break followed by space or tab is a folded line: CR, LF and the blank are
                  // all dropped, and reading continues.
                  if (k == 32 || k == 9)
                     return read();
                  // a line break not followed by whitespace ends the value
                  unread(k);
                  i = -1;
                  if (reuseFlag) return read();
                  if (reuseFlag) unread(j);
               }
            }
         }
         // softBreak records only whether this character was '=', so only a CR LF directly after
         // '=' is treated as soft.
         if (c == '=') {
            softBreak = true;
            if (reuseFlag) {
               softBreak = false;
            }
         } else {
            softBreak = false;
         }
         if (!reuseFlag) return i;
      }
      if (inValue && state == ENCODING_BASE64) {
         char c2 = (char)i;
         // A lone CR is returned as is. CR LF comes back as a single CR with the LF consumed, and
         // the base64 decoder skips it. CR LF CR LF, an empty line, ends the value with -1 and
         // consumes both breaks.
         if (c2 == '\r') {
            int n = super.read();
            if ((char) n != '\n') {
               if (n != -1) unread(n);
               return i;
            }
            int l = super.read();
            if ((char) l == '\r') {
               int next = super.read();
               if ((char) next == '\n') {
                  // an empty line ends the value
                  i = -1;
                  if (reuseFlag) unread(next);
               } else {
                  unread(next);
               }
               if (reuseFlag) unread(l);
            } else {
               unread(l);
            }
            if (!reuseFlag) return i;
         }
         // Other whitespace, such as the blank that starts a folded base64 line, is skipped by
         // reading on recursively.
         if (Character.isWhitespace(c2)) {
            return read();
         }
      }
      return i;
   }

   /**
    * Builds the object for one component. The trimmed name picks a subclass by case-insensitive
    * match, and any other name yields an anonymous VersitObject whose typeName is the upper-cased
    * name. It then reads lines, returning at the closing line, recursing for each nested opening
    * line and adding every other line as a property. Input that ends before the closing line
    * surfaces as a VersitException from readName.
    */
   public VersitObject createComponent (String name1) throws Exception {
      boolean reuseFlag = VersitObject.reuseFlag;
      VersitObject versitobject;
      // Declared final so the anonymous class below can capture it.
      final String name = name1.trim();
      select: {
         if (name.equalsIgnoreCase(strings[20])) {
            versitobject = new VersitContactBuilder();
            if (!reuseFlag) break select;
         }
         if (name.equalsIgnoreCase(strings[17])) {
            versitobject = new VEvent();
            if (!reuseFlag) break select;
         }
         if (name.equalsIgnoreCase(strings[23])) {
            versitobject = new VTodo();
            if (!reuseFlag) break select;
         }
         if (name.equalsIgnoreCase(strings[24])) {
            versitobject = new VersitCalendar();
            if (!reuseFlag) break select;
         }
         if (name.equalsIgnoreCase(strings[21])) {
            versitobject = new VersitCardObject();
            if (!reuseFlag) break select;
         }
         if (name.equalsIgnoreCase(strings[22])) {
            versitobject = new TimeZoneComponent();
            if (!reuseFlag) break select;
         }
         if (name.equalsIgnoreCase(strings[19])) {
            versitobject = new FreeBusy();
            if (!reuseFlag) break select;
         }
         versitobject = new VersitObject() {
            String typeName () { return name.toUpperCase(); }
         };
      }
      while (true) {
         ContentLine contentline = readContentLine();
         String s = contentline.getName();
         if (s.equalsIgnoreCase(strings[18])) {
            return versitobject;
         }
         if (s.equalsIgnoreCase(strings[7])) {
            // nested component
            versitobject.addChild(createComponent((String) contentline.getValue()));
            // continue keeps the nested opening line from also being added as a property of the
            // parent.
            if (!reuseFlag) continue;
         }
         versitobject.addProperty(contentline);
      }
   }

   /**
    * Entry point. The first line must be an opening line whose value names the component;
    * otherwise a VersitException names the line that was found.
    */
   public VersitObject readComponent() throws Exception {
      ContentLine contentline = readContentLine();
      if (!contentline.getName().equalsIgnoreCase(strings[7]))
         throw new VersitException(strings[6] + contentline.getName() + strings[8]);
      else
         return createComponent((String)contentline.getValue());
   }

   /* ====================================== Decoding routine ======================================== */
   private static char[] stringToChars(String normal) {
      char[] encoded = normal.toCharArray();
      if (encoded.length < 2) {
         encoded[0] ^= 'T';
      }
      return encoded;
   }

   private static String xorDecode(char[] encoded) {
      char[] decoded = encoded;
      char mask = 84;
      for (int k = 0; k < decoded.length; k++) {
         swith: switch (k % 5) {
            case 0:
               mask = 39;
               break swith;
            case 1:
               mask = 67;
               break swith;
            case 2:
               mask = 18;
               break swith;
            case 3:
               mask = 108;
               break swith;
            default:
               mask = 84;
         }
         decoded[k] ^= mask;
      }
      return new String(decoded).intern();
   }

   /* ====================================== Inner classes ======================================== */
   private static class ContentLineInputStream extends InputStream {

      private final ContentLineReader owner;

      private ContentLineInputStream(ContentLineReader owner) {
         this.owner = owner;
      }

      /**
       * Passes each character of the owning reader through as one byte-stream value, including the
       * -1 that read uses to end a value.
       */
      public int read () throws IOException {
         return owner.read();
      }
   } // end inner class
}
