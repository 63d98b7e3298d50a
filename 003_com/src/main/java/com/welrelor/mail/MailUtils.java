/*
 * Static helpers over the JavaMail API for reading and building MIME parts. They fetch part
 * content with checked failures, format and re-encode address lists, and copy headers between
 * messages. They also attach files and text parts, work out a part's file name and content type
 * with fallbacks, describe a part tree as indented text, and test S/MIME markers on a message.
 * Labels, header names and parameter names come from the strings table, which decodeString builds
 * once at class load from the keys array. getPartName and describePart rely on getDecodedFileName,
 * which uses getRawFileName and decodeRfc2231, and the short methods near the end forward to these
 * under other names.
 */
package com.welrelor.mail;

import com.welrelor.mail.mime.CharsetDetector;
import com.welrelor.mail.mime.DecodedAddress;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.WrappedException2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMESigned;

public class MailUtils
{

    private static final int SMALL_LIMIT = 1000;
    private static final int LARGE_LIMIT = 64000;

    // XOR key for the string table, must be initialized before it
    private static int keys[] = { 57, 35, 56, 33, 126 };

    /**
     * Each entry is decoded once during static initialization, and the rest of the class refers to
     * entries only by index, so entries must keep their positions.
     */
    private static String[] strings = {
		/* 0 */ decodeString(toChars("")),
		/* 1 */ decodeString(toChars("")),
		/* 2 */ decodeString(toChars("")),
		/* 3 */ decodeString(toChars("")),
		/* 4 */ decodeString(toChars("")),
		/* 5 */ decodeString(toChars("")),
		/* 6 */ decodeString(toChars("")),
		/* 7 */ decodeString(toChars("")),
		/* 8 */ decodeString(toChars("")),
		/* 9 */ decodeString(toChars("")),
		/* 10*/ decodeString(toChars("")),
		/* 11*/ decodeString(toChars("")),
		/* 12*/ decodeString(toChars("")),
		/* 13*/ decodeString(toChars("")),
		/* 14*/ decodeString(toChars("")),
		/* 15*/ decodeString(toChars("")),
		/* 16*/ decodeString(toChars("")),
		/* 17*/ decodeString(toChars("")),
		/* 18*/ decodeString(toChars("")),
		/* 19*/ decodeString(toChars("")),
		/* 20*/ decodeString(toChars("")),
		/* 21*/ decodeString(toChars("")),
		/* 22*/ decodeString(toChars("")),
		/* 23*/ decodeString(toChars("")),
		/* 24*/ decodeString(toChars("")),
		/* 25*/ decodeString(toChars("")),
		/* 26*/ decodeString(toChars("")),
		/* 27*/ decodeString(toChars("")),
		/* 28*/ decodeString(toChars("")),
		/* 29*/ decodeString(toChars("")),
		/* 30*/ decodeString(toChars("")),
		/* 31*/ decodeString(toChars("")),
		/* 32*/ decodeString(toChars("")),
		/* 33*/ decodeString(toChars("")),
		/* 34*/ decodeString(toChars("")),
		/* 35*/ decodeString(toChars("")),
		/* 36*/ decodeString(toChars("")),
		/* 37*/ decodeString(toChars("")),
		/* 38*/ decodeString(toChars("")),
		/* 39*/ decodeString(toChars("")),
		/* 40*/ decodeString(toChars("")),
		/* 41*/ decodeString(toChars("")),
		/* 42*/ decodeString(toChars("")),
		/* 43*/ decodeString(toChars("")),
		/* 44*/ decodeString(toChars("")),
		/* 45*/ decodeString(toChars("")),
		/* 46*/ decodeString(toChars("")),
		/* 47*/ decodeString(toChars("")),
		/* 48*/ decodeString(toChars("")),
		/* 49*/ decodeString(toChars(""))
	};

    /**
     * Wraps Part.getContent so callers see only MessagingException. A bad argument or an I/O
     * failure becomes a MessagingException carrying the original message after a prefix, and a
     * null content is also reported as a failure, so a returned value is never null.
     */
    public static Object getPartContent(Part part)
	throws MessagingException
    {
	Object content = null;
	try
	    {
		content = part.getContent();
	    }
	catch (IllegalArgumentException e)
	    {
		throw new MessagingException(strings[7] + e.getMessage());
	    }
	catch (IOException e)
	    {
		throw new MessagingException(strings[21] + e.getMessage());
	    }
	if (content == null)
	    throw new MessagingException(strings[20]);

	return content;
    }

    /**
     * Works like getPartContent but for a DataHandler, with a different prefix for I/O failures;
     * unlike getPartContent, a null content is returned as it is.
     */
    private static Object getHandlerContent(DataHandler handler)
	throws MessagingException
    {
	Object content = null;
	try
	    {
		content = handler.getContent();
	    }
	catch (IllegalArgumentException e)
	    {
		throw new MessagingException(strings[7] + e.getMessage());
	    }
	catch (IOException e)
	    {
		throw new MessagingException(strings[8] + e.getMessage());
	    }
	return content;
    }

    /**
     * Joins the entries, putting strings[11] before every entry but the first. Non-InternetAddress
     * entries are written with toString; the rest go through DecodedAddress, whose
     * AddressException is rethrown unchecked as WrappedException2. The output is the bare address
     * when there is no personal name, otherwise the personal (perhaps quoted and re-decoded), then
     * strings[30] and the address.
     */
    public static String formatAddresses(Address addresses[],
					 boolean encodePersonals,
					 String enc)
    {
	StringBuffer rtnd = new StringBuffer();
	// A null array yields an empty string.
	if (addresses != null)
	    {
		for (int i = 0; i < addresses.length; i++)
		    {
			if (rtnd.length() > 0)
			    rtnd.append(strings[11]);

			if (! (addresses[i] instanceof InternetAddress))
			    {
				rtnd.append(addresses[i].toString());
				continue;
			    }
			InternetAddress address = (InternetAddress) addresses[i];
			DecodedAddress da = null;
			try
			    {
				da = new DecodedAddress(address);
			    }
			catch (AddressException ae)
			    {
				throw new WrappedException2(ae);
			    }
			if (da.getPersonal() == null)
			    {
				rtnd.append(da.getAddress());
			    }
			else
			    {
				String personal =  da.getPersonal();
				// Quotes are added only when the personal does not already start with a double
				// quote and it contains one of the characters in strings[28].
				boolean quote =
				    !(personal != null &&
				      personal.length() > 0 &&
				      personal.charAt(0) == '"');
				quote = quote && StringUtils.
				    indexOfAny(personal, strings[28]) != -1;
				if (quote) rtnd.append('"');

				try
				    {
					// Re-decoding runs only when encodePersonals is set, and only for a personal
					// that DecodedAddress leaves unchanged when encoded and that holds a character
					// above 127.
					if (encodePersonals
					    && personal != null
					    && new DecodedAddress(da).getEncodedPersonal().equals(personal) &&
					    StringUtils.hasCharAbove(personal, 127))
					    {
						// When CharsetDetector changes the text, its result replaces the personal.
						// When it does not and enc is set, the personal's bytes in the platform
						// default charset are read again as enc.
						String decodedPersonal =
						    new CharsetDetector().decodeText(personal);
						if (decodedPersonal.equals(personal))
						    {
							if (enc != null)
							    {
								Log.logLevel
								    (141, strings[29] + enc);
								byte[] bytes =
								    personal.getBytes();
								personal = new String(bytes, enc);
							    }
						    }
						else
						    {
							personal =
							    decodedPersonal;
						    }
					    }
				    }
				catch (Exception e)
				    {
					// Any failure in this block is logged at level 141, and the personal is
					// written as it stood before the failed step, so one bad name does not stop
					// the list.
					Log.logErrorAtLevel(141, e);
				    }
				rtnd.append(personal);
				if (quote) rtnd.append('"');
				rtnd.append(strings[30]);
				rtnd.append(da.getAddress());
				rtnd.append("");
			    }
		    }
	    }
	return rtnd.toString();
    }

    /**
     * InternetAddress.parse throws AddressException, a MessagingException, on bad syntax; every
     * parsed personal name is then set again in charset.
     */
    public static InternetAddress[] parseAddresses(String addresses,
						   String charset)
	throws MessagingException
    {
	InternetAddress ia[] = InternetAddress.parse(addresses);
	ia = encodePersonals(ia, charset);

	return ia;
    }

    /**
     * Wraps the address in a one-element array so that encodePersonals can be reused; the same
     * object comes back, changed in place.
     */
    public static InternetAddress encodeAddress(InternetAddress address,
						String charset)
	throws MessagingException
    {
	InternetAddress addresses[] = new InternetAddress[] { address };
	addresses = encodePersonals(addresses, charset);
	return addresses[0];
    }

    /**
     * Changes the given addresses in place and returns the same array; entries without a personal
     * are left alone. An unknown charset stops the loop with a MessagingException, and earlier
     * entries stay re-encoded.
     */
    public static InternetAddress[] encodePersonals(InternetAddress addresses[],
						    String charset)
	throws MessagingException
    {
	for  (int i = 0; i < addresses.length; i++)
	    {
		InternetAddress address = addresses[i];
		String personal = address.getPersonal();
		try
		    {
			if (personal != null)
			    {
				address.setPersonal(personal, charset);
			    }
		    }
		catch (UnsupportedEncodingException e)
		    {
			throw new MessagingException(e.toString());
		    }
	    }
	return addresses;
    }

    /**
     * Copies every header into a new InternetHeaders in enumeration order; addHeader appends, so
     * repeated names stay as separate entries.
     */
    public static InternetHeaders getHeaders(Message message)
	throws MessagingException
    {
	InternetHeaders headers = new InternetHeaders();
	Enumeration enumeration = message.getAllHeaders();
	while (enumeration.hasMoreElements())
	    {
		Header header = (Header) enumeration.nextElement();
		headers.addHeader(header.getName(), header.getValue());
	    }
	return headers;
    }

    /**
     * Performs the same copy as getHeaders but leaves out headers whose name starts with
     * strings[24]; startsWith makes this test case-sensitive.
     */
    public static InternetHeaders getFilteredHeaders(Message message)
	throws MessagingException
    {
	InternetHeaders headers = new InternetHeaders();
	Enumeration enumeration = message.getAllHeaders();
	while (enumeration.hasMoreElements())
	    {
		Header header = (Header) enumeration.nextElement();
		if (!header.getName().startsWith(strings[24]))
		    {
			headers.addHeader(header.getName(),
					   header.getValue());
		    }
	    }
	return headers;
    }

    /**
     * Uses addHeader, so headers already on the message with the same name are kept, not replaced.
     * Pairs with getHeaders or getFilteredHeaders to move headers from one message to another.
     */
    public static void addHeaders(Message message, InternetHeaders headers)
	throws MessagingException
    {
	Enumeration enumeration = headers.getAllHeaders();
	while (enumeration.hasMoreElements())
	    {
		Header header = (Header) enumeration.nextElement();
		message.addHeader(header.getName(),
				   header.getValue());
	    }
    }

    /**
     * The part is backed by a FileDataSource, so the file is read when the message is written out,
     * not here. The description is strings[27] plus the file name, encoded in enc, and the file
     * name goes through setEncodedFileName.
     */
    public static void addFileAttachment(MimeMultipart multipart,
					 File file,
					 String enc)
	throws MessagingException
    {
	MimeBodyPart attachment = new MimeBodyPart();
	FileDataSource fds = new FileDataSource(file);
	attachment.setDataHandler(new DataHandler(fds));
	attachment.setDescription
	    (strings[27] + file.getName(), enc);
	attachment.setDisposition(strings[26]);
	setEncodedFileName(attachment, file.getName(), enc);
	multipart.addBodyPart(attachment);
    }

    public static void addTextPart(MimeMultipart multipart,
				   String content,
				   String enc,
				   String disposition)
	throws MessagingException
    {
	// The number counts the parts already present: in a multipart holding two parts, the new text
	// part gets 3 between strings[4] and strings[5].
	String name = strings[4]
	    + (multipart.getCount() + 1)
	    + strings[5];

	MimeBodyPart attachment = new MimeBodyPart();
	attachment.setText(content, enc);
	attachment.setDescription(strings[3] + name, enc);
	attachment.setDisposition(disposition);
	setEncodedFileName(attachment, name, enc);
	multipart.addBodyPart(attachment);
    }

    /**
     * Falls back in order from the decoded file name to the description, then to the Content-ID
     * (for a MimePart only), then to strings[23]. An empty string counts as missing at every step,
     * and the result is never null.
     */
    public static String getPartName(Part part) throws MessagingException
    {
	String name = getDecodedFileName(part);
	if (name == null || name.length() < 1)
	    name = part.getDescription();
	if ((name == null || name.length() < 1) &&
	    part instanceof MimePart)
	    name = ((MimePart) part).getContentID();
	if (name == null || name.length() < 1)
	    name = strings[23];
	return name;
    }

    /**
     * Describes the whole tree from the message with no indent; 1024 is only the buffer's starting
     * capacity.
     */
    public static String describeMessage(Message message)
	throws MessagingException
    {
	StringBuffer out = new StringBuffer(1024);
	describePart(message, out, "", true);
	return out.toString();
    }

    /**
     * Appends one indented, labelled line per attribute; StringBuffer writes a missing value as
     * the text null. MimePart-only lines are added for MIME parts, the language line only when
     * languages are set, and a blank line ends each part. With recursive set and a type matching
     * strings[14], every child is described with strings[12] added to the indent.
     */
    public static StringBuffer describePart(Part part,
					    StringBuffer out,
					    String indent,
					    boolean recursive)
	throws MessagingException
    {
	// A null buffer is returned at once, and nothing is described.
	if (out == null) return out;

	ContentType contentType = getContentTypeOf(part);
	String type = contentType.toString();
	out.append(indent);
	out.append(strings[15]);
	out.append(type);
	out.append('\n');

	String dispositionDescription = part.getDisposition();
	out.append(indent);
	out.append(strings[18]);
	out.append(dispositionDescription);
	out.append('\n');

	String description = part.getDescription();
	out.append(indent);
	out.append(strings[9]);
	out.append(description);
	out.append('\n');

	String fileName = getDecodedFileName(part);
	out.append(indent);
	out.append(strings[17]);
	out.append(fileName);
	out.append('\n');

	if (part instanceof MimePart)
	    {
		MimePart mimePart = (MimePart) part;
		String contentID = mimePart.getContentID();
		out.append(indent);
		out.append(strings[10]);
		out.append(contentID);
		out.append('\n');
		String languages[] = mimePart.getContentLanguage();
		if (languages != null)
		    {
			out.append(indent);
			out.append(strings[16]);
			for (int i = 0; i < languages.length; i++)
			    {
				if (i > 0) out.append(strings[11]);
				out.append(languages[i]);
			    }
			out.append('\n');
		    }
		String contentMD5 = mimePart.getContentMD5();
		out.append(indent);
		out.append(strings[13]);
		out.append(contentMD5);
		out.append('\n');
		String encoding = mimePart.getEncoding();
		out.append(indent);
		out.append(strings[19]);
		out.append(encoding);
		out.append('\n');
	    }
	out.append('\n');
	if (recursive &&
	    contentType.match(strings[14]))
	    {
		Multipart multipart = (Multipart)
		    getPartContent(part);
		for (int i = 0; i < multipart.getCount(); i++)
		    describePart(multipart.getBodyPart(i), out, indent + strings[12], true);
	    }
	return out;
    }

    /**
     * Parses the first value of the strings[32] header. If the header is missing or its value
     * fails to parse, the guess is parsed instead, and a ParseException from that second parse is
     * passed to the caller.
     */
    public static ParamHeader parseMessageId(Part part, String guess)
	throws MessagingException
    {
	String header[] = part.getHeader(strings[32]);
	try
	    {
		if (header != null)
		    {
			return new ParamHeader(header[0]);
		    }
	    }
	catch (javax.mail.internet.ParseException pe)
	    {
	    }
	return new ParamHeader(guess);
    }

    /**
     * A MessagingException from getContentType is handled like a missing type: null is passed on
     * to parseContentType, so this method throws nothing checked.
     */
    public static ContentType getContentTypeOf(Part part)
    {
	String type = null;
	try
	    {
		type = part.getContentType();
	    }
	catch (MessagingException e)
	    {
		type = null;
	    }
	return parseContentType(type);
    }

    public static ContentType getMultipartContentType(Multipart multipart)
    {
	String type = multipart.getContentType();
	return parseContentType(type);
    }

    /**
     * Parses in up to three steps: the whole string, then a lower-cased prefix before the first
     * ';' or space, and last a fixed type built from strings[39] and strings[38]. A null input
     * starts from strings[40], and the result is never null.
     */
    public static ContentType parseContentType(String type)
    {
	if (type == null) type = strings[40];
	ContentType contentType = null;
	try
	    {
		contentType = new ContentType(type);
	    }
	catch (javax.mail.internet.ParseException pe)
	    {
	    }
	if (contentType == null)
	    {
		try
		    {
			// Both tries share one try block, so a ParseException from the ';' try skips the space
			// try. When both separators occur after index 0, the space result wins: "Text/Plain
			// ;x" gives "text/plain " and then "text/plain". A separator at index 0 is ignored.
			if (type.indexOf(';') > 0)
			    {
				contentType =
				    new ContentType(type.substring(0, type.indexOf(';')).toLowerCase());
			    }
			if (type.indexOf(' ') > 0)
			    {
				contentType =
				    new ContentType(type.substring(0, type.indexOf(' ')).toLowerCase());
			    }
		    }
		catch (javax.mail.internet.ParseException pe)
		    {
		    }
	    }
	if (contentType == null)
	    {
		contentType = new ContentType(strings[39], strings[38], null);
	    }
	return contentType;
    }

    /**
     * Only a MimeMessage can be reported as signed. First the strings[1] header, lower-cased, must
     * start with strings[33]; failing that, the strings[2] header is checked in lower case.
     */
    public static boolean isSigned(Message message)
	throws MessagingException
    {
	boolean rtnd = false;
        if (message instanceof MimeMessage)
        {
            MimeMessage m = (MimeMessage) message;
            String contentType = m.getHeader(strings[1], null);

            if (contentType != null && contentType.toLowerCase().indexOf
                (strings[33]) == 0)
                rtnd = true;

            if (! rtnd)
            {
                String header = m.getHeader(strings[2], null);
                if (header != null)
                {
                    header = header.toLowerCase();
                    if (header.indexOf("") == 0)
                    {
                        rtnd= true;
                    }
		    else if (header.indexOf("") == 0)
		    {
			rtnd = true;
		    }
                }
            }
        }
        return rtnd;
    }

    /**
     * Runs the same checks as isSigned, except that strings[0] is the prefix the strings[1] header
     * must start with; any other message type gives false.
     */
    public static boolean isEncrypted(Message message)
	throws MessagingException
    {
	boolean rtnd = false;
        if (message instanceof MimeMessage)
        {
            MimeMessage m = (MimeMessage) message;
            String contentType = m.getHeader(strings[1], null);

            if (contentType != null && contentType.toLowerCase().indexOf
                (strings[0]) == 0)
                rtnd = true;

            if (! rtnd)
            {
                String header = m.getHeader(strings[2], null);
                if (header != null)
                {
                    header = header.toLowerCase();
                    if (header.indexOf("") == 0)
                    {
                        rtnd= true;
                    }
		    else if (header.indexOf("") == 0)
		    {
			rtnd = true;
		    }
                }
            }
        }
        return rtnd;
    }

    /**
     * The part must be a MimePart, or the cast throws ClassCastException. A MessagingException
     * while reading the raw name is logged, and a failed header decode keeps the raw name; tabs
     * are removed last.
     */
    public static String getDecodedFileName(Part part)
    {
	String name = null;
	try
	    {
		name = getRawFileName((MimePart) part);
	    }
	catch (MessagingException e)
	    {
		Log.logErrorAtLevel(141, e);
	    }
	if (name != null)
	    {
		try
		    {
			name = MailUtil.decodeHeader(name);
		    }
		catch (Exception e)
		    {
		    }

	    }
	if (name != null)
	    {
		name = StringUtils.replaceAll2(name, "\t", "");
	    }
	return name;
    }

    /**
     * Reads the strings[32] header first and turns to the strings[46] parameter of the strings[43]
     * header only when no name was found there. In the first header the tries go strings[42], then
     * strings[44], then strings[47] with numbered pieces, then strings[41] with numbered pieces.
     * The second and the last set rfc2231, so the joined value is passed through decodeRfc2231.
     */
    private static String getRawFileName(MimePart part)
	throws MessagingException
    {
	String name = null;
	String bestHeader =
	    part.getHeader(strings[32], null);
	boolean rfc2231 = false;
	if (bestHeader != null)
	    {
		// Before parsing, removeParameter cuts out two parameters, each from its name up to and
		// including the next ';'.
		bestHeader = removeParameter(bestHeader, strings[45]);
		bestHeader = removeParameter(bestHeader, strings[49]);
		ContentDisposition cd = new ContentDisposition(bestHeader);
		name = cd.getParameter(strings[42]);
		if (name == null)
		    {
			name = cd.getParameter(strings[44]);
			if (name != null)
			    {
				rfc2231 = true;
			    }
			else
			    {
				name = cd.getParameter(strings[47]);
				if (name != null)
				    {
					// Pieces are read as strings[44] followed by 1, 2 and so on. Reading stops at
					// the first missing number or after index 99, so at most 99 pieces are
					// appended.
					for (int i = 1; i < 100; i++)
					    {
						String namePart = cd.getParameter
						    (strings[44] + i);
						if (namePart == null) break;
						name += namePart;
					    }
				    }
				else
				    {
					name = cd.getParameter
					    (strings[41]);
					if (name != null)
					    {
						rfc2231 = true;
						// Joins pieces in the same way, but each piece name ends in '*', the RFC
						// 2231 mark for an encoded segment.
						for (int i = 1; i < 100; i++)
						    {
							String namePart = cd.getParameter
							    (strings[44] + i + '*');
							if (namePart == null) break;
							name += namePart;
						    }
					    }
				    }
			    }
		    }
	    }
	if (name != null && rfc2231)
	    {
		name = decodeRfc2231(name);
	    }

	if (name == null)
	    {
		String header = part.getHeader(strings[43], null);
		if (header != null)
		    {
			try
			    {
				ContentType contentType = new ContentType(header);
				name = contentType.getParameter(strings[46]);
			    }
			catch (ParseException e)
			    {
			    }
		    }
	    }

	boolean decode = false;
	if (decode && name != null)
	    {
		try
		    {
			name = MimeUtility.decodeText(name);
		    }
		catch (UnsupportedEncodingException e)
		    {
			throw new MessagingException(strings[48], e);
		    }
	    }
	return name;
    }

    /**
     * Cuts the first match of name, plus everything after it up to and including the next ';', or
     * everything to the end when no ';' follows. For "a; n=1; b=2" with name "n=", the match is at
     * 3 and the ';' at 6, which gives "a;  b=2". The match is a case-sensitive substring search.
     */
    private static String removeParameter(String header, String name)
    {
	int pos = header.indexOf(name + "");
	if (pos != -1)
	    {
		int pos2 = header.indexOf(';', pos);
		if (pos2 == -1)
		    {
			header = header.substring(0, pos);
		    }
		else
		    {
			header = header.substring(0, pos) + header.substring(pos2 + 1);
		    }
	    }
	return header;
    }

    /**
     * Expects charset'language'text. The charset is the text before the first quote and defaults
     * to strings[25] when empty, and the language between the quotes is skipped. The rest is
     * percent-decoded to bytes that are then read in that charset, so utf-8''a%C3%A9 gives bytes
     * 61 C3 A9, read as "aé". Input without two quotes is returned unchanged.
     */
    public static String decodeRfc2231(String s)
    {
	try
	    {
		int pos = s.indexOf('\'');
		if (pos != -1)
		    {
			int pos2 = s.indexOf('\'', pos + 1);
			if (pos2 != -1)
			    {
				String enc = s.substring(0, pos);
				if (enc.length() == 0) enc = strings[25];
				String encoded = s.substring(pos2 + 1);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				for (int i = 0; i < encoded.length(); i++)
				    {
					char c = encoded.charAt(i);
					byte b;
					// A % starts two hex digits; any other char is cast straight to a byte, which
					// keeps only its low eight bits.
					if (c == '%')
					    {
						b = (byte) Integer.parseInt(encoded.substring
									    (i + 1, i + 3), 16);
						i += 2;
					    }
					else
					    {
						b = (byte) c;
					    }
					baos.write(b);
				    }
				byte utf8[] = baos.toByteArray();
				s = new String(utf8, enc);
			    }

		    }
	    }
	catch (Throwable e)
	    {
		// Any failure, such as a % with fewer than two digits after it or an unknown charset, is
		// logged, and the input is returned undecoded.
		Log.logErrorAtLevel(2, e);
	    }
	return s;
    }

    /**
     * Encodes the name as a MIME word in charset, and MimeUtility picks B or Q encoding because
     * none is given. If encoding fails the plain name is set, so only setFileName's own errors
     * reach the caller.
     */
    public static void setEncodedFileName(Part part,
					  String name,
					  String charset)
	throws MessagingException
    {
	try
	    {
		name = MimeUtility.encodeWord(name, charset, null);
	    }
	catch (Exception e)
	    {
	    }

	part.setFileName(name);
    }

    /**
     * Goes over every signer in the S/MIME signature. Each is checked against the first
     * certificate in the signature's own store that matches its signer ID, and the result is
     * printed as strings[35] or strings[34]. A signer with no matching certificate makes
     * certIt.next() throw NoSuchElementException.
     */
    private static void verifySignatures(SMIMESigned s)
	throws Exception
    {
	// certificates and crls passed in the signature
	CertStore certs = s.getCertificatesAndCRLs
	    (strings[37],
	     strings[36]);

	// SignerInfo blocks which contain the signatures
	SignerInformationStore  signers = s.getSignerInfos();

	Iterator it = signers.getSigners().iterator();

	while (it.hasNext())
	    {
		SignerInformation   signer = (SignerInformation) it.next();
		Collection          certCollection = certs.getCertificates(signer.getSID());

		Iterator        certIt = certCollection.iterator();
		X509Certificate cert = (X509Certificate) certIt.next();

		if (signer.verify(cert, strings[36]))
		    {
			System.out.println(strings[35]);
		    }
		else
		    {
			System.out.println(strings[34]);
		    }
	    }
    }

    /**
     * Reads the first strings[31] header and parses only the text after its last ';'. A missing
     * header, a parse failure or any other error gives null.
     */
    public static Date getDateHeader(Message message)
    {
	try
	    {
		String[] rtnd = message.getHeader(strings[31]);

		if (rtnd == null || rtnd.length == 0)
		    return null;

		String hd = rtnd[0];

		int pos = hd.lastIndexOf(';');
		if (pos != -1)
		    {
			hd = hd.substring(pos + 1);
		    }

		MailDateFormat format = new MailDateFormat();
		return format.parse(hd);
	    }
	catch (Throwable e)
	    {
		return null;
	    }
    }

    /**
     * Body parts and messages give their raw, still transfer-encoded stream; a MimeMultipart gives
     * getInputStream. Any other type throws an Exception naming its class.
     */
    public static InputStream getRawStream(MimePart part)
	throws Exception
    {
	if (part instanceof MimeBodyPart)
	    {
		MimeBodyPart bodyPart = (MimeBodyPart) part;
		return bodyPart.getRawInputStream();
	    }
	else if (part instanceof MimeMessage)
	    {
		MimeMessage message = (MimeMessage) part;
		return message.getRawInputStream();
	    }
	else if (part instanceof MimeMultipart)
	    {
		return part.getInputStream();
	    }
	else
	    {
		throw
		    new Exception(strings[22] + part.getClass().getName());
	    }
    }

    // the same operations under the names that 004_com's callers use

    public static Object partContent(Part part) throws MessagingException
    {
	// Only forwards; exceptions and results are those of getPartContent.
	return getPartContent(part);
    }

    public static ContentType safeContentType(Part part)
    {
	return getContentTypeOf(part);
    }

    public static ContentType multipartContentType(Multipart multipart)
    {
	return getMultipartContentType(multipart);
    }

    public static String getFileName(Part part)
    {
	return getDecodedFileName(part);
    }

    public static void setFileName(Part part, String name, String charset) throws MessagingException
    {
	setEncodedFileName(part, name, charset);
    }

    public static Date getSentDate(Message message)
    {
	return getDateHeader(message);
    }

    public static String getCharset(Part part)
    {
	return getContentCharset(part);
    }

    public static StringBuffer dumpPart(Part part, StringBuffer out, String indent, boolean recursive)
	throws MessagingException
    {
	return describePart(part, out, indent, recursive);
    }

    public static String formatAddresses(Address addresses[])
    {
	// Personal names are written without re-decoding or charset changes.
	return formatAddresses(addresses, false, null);
    }

    /**
     * The part's Content-Disposition header, or where it has none the given content type.
     */
    public static ParsedHeader parseHeader(Part part, String contentType) throws MessagingException
    {
	String disposition = part.getDisposition();
	// Only a null disposition falls back to contentType; an empty disposition string is used as it
	// is.
	return new ParsedHeader(disposition != null ? disposition : contentType);
    }

    /**
     * Reads the strings[6] parameter after the lenient parsing in getContentTypeOf. The result is
     * null when the parameter is absent, including when the type fell back to a default.
     */
    public static String getContentCharset(Part part)
    {
	ContentType contentType = getContentTypeOf(part);
	if (contentType == null) return null;
	String charset = contentType.getParameter(strings[6]);
	return charset;
    }

    /**
     * Returns the string's characters. For a one-character string, that character is also XORed
     * with '~' here, before decodeString runs.
     */
    private static char[] toChars(String string)
    {
	char result[] = string.toCharArray();
	if (result.length < 2) result[0] ^= '~';
	return result;
    }

    /**
     * XORs each char in place with keys[i%5], so the key cycles every five positions and the char
     * at index 7 uses keys[2]. Applying the same XOR twice restores the input. The result is
     * interned, so equal entries share one String.
     */
    private static String decodeString(char chars[])
    {
	for (int i = 0, len = chars.length; i < len; i++)
	    {
		chars[i] ^= (char) keys[i%5];
	    }
	return new String(chars).intern();
    }

}
