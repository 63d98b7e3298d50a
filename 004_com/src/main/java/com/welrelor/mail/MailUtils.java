/*
 * Static helpers for JavaMail messages and parts. They turn address arrays into display text and
 * re-apply a charset to personal names, copy and filter header sets, build attachment and text
 * body parts, read and set part file names, parse content types with fallbacks, render a part tree
 * as indented text, and check headers for encryption, signatures and the sent date. The helpers
 * call one another: getPartName and dumpPart use getFileName, which reads the raw name through
 * readFileName and then decodes it, while dumpPart and getCharset use safeContentType, which
 * relies on parseContentType. Header names, labels and defaults are read by index from the static
 * strings table, which is filled once when the class loads.
 */
package com.welrelor.mail;

import com.welrelor.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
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

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMESigned;

public class MailUtils {

    /**
     * Text values read by index throughout the class. Each entry is produced by
     * decodeString(decodeChars(...)) during class initialization, so reordering or removing
     * entries shifts every index that reads this array.
     */
    private static String strings[] = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        };

    private static final int MAX_PARTS = 1000;
    private static final int MAX_BYTES = 64000;



    /**
     * Wraps Part.getContent so callers see only MessagingException. A null content, an
     * IllegalArgumentException and an IOException are each converted, and the original exception
     * message is appended to a prefix from the strings table.
     */
    public static Object partContent(Part part) throws MessagingException {
        Object content = null;
        try {
            content = part.getContent();
            if (content==null) {
                throw new MessagingException(strings[5]);
            }
        } catch (IllegalArgumentException ae) {
            throw new MessagingException(strings[7] + ae.getMessage());
        } catch (IOException ioe) {
            throw new MessagingException(strings[6] + ioe.getMessage());
        }
        return content;
    }

    /**
     * Does the same conversion as partContent but for a DataHandler. Unlike partContent, a null
     * content is returned as it is rather than raised.
     */
    private static Object handlerContent(DataHandler dh) throws MessagingException {
        Object content = null;
        try {
            content = dh.getContent();
        } catch (IllegalArgumentException ae) {
            throw new MessagingException(strings[7] + ae.getMessage());
        } catch (IOException ioe) {
            throw new MessagingException(strings[28] + ioe.getMessage());
        }
        return content;
    }


    /**
     * Format the From: addresses of a message as a String
     */
    public static String formatFrom(Message message) throws MessagingException {
        return formatAddresses(message.getFrom());
    }

    public static String formatRecipients(Message m, Message.RecipientType t) throws MessagingException {
        // JavaMail's getRecipients returns null when the message has no header of that type, and
        // formatAddresses turns a null array into an empty string.
        return formatAddresses(m.getRecipients(t));
    }

    /**
     * Format an array of addresses.
     */
    public static String formatAddresses(Address[] addresses) {
        // Appends strings[11] before every address except the first. An InternetAddress without a
        // personal name adds only its address. One with a personal adds the personal, quoted if
        // needed, then strings[10], then the address. Any other Address type adds its toString. A
        // null or empty array gives an empty string.
        StringBuffer buf = new StringBuffer();
        if (addresses != null) {
            for (int i=0;i<addresses.length;i++) {
                if (buf.length() > 0) {
                    buf.append(strings[11]);
                }

                if (addresses[i] instanceof InternetAddress) {
                    InternetAddress address = (InternetAddress) addresses[i];
                    if (address.getPersonal()==null) {
                        buf.append(address.getAddress());
                    } else {
                        String p = address.getPersonal();
                        // A personal that already starts with a double quote counts as quoted, so
                        // no second pair of quotes is wrapped around it.
                        boolean alreadyQuoted = (p != null && p.length() > 0 && (p.charAt(0)=='"'));
                        // Quote the personal if necessary
                        boolean quoted = !alreadyQuoted && TextUtils.indexOfAny(p, strings[12]) != -1;
                        // Quotes are added only when the personal contains at least one character
                        // listed in strings[12]; a personal with none of them is appended bare.
                        if (quoted) {
                            buf.append('"');
                        }
                        buf.append(p);
                        if (quoted) {
                            buf.append('"');
                        }
                        buf.append(strings[10]);
                        buf.append(address.getAddress());
                        buf.append("");
                    }
                } else {
                    buf.append(addresses[i].toString());
                }
            }
        }

        return buf.toString();
    }

    /**
     * Parse addresses from a string and apply a specified encoding to their personal parts.
     */
    public static InternetAddress[] parseAddresses(String addresses, String charset) throws MessagingException {
        // InternetAddress.parse throws AddressException, a MessagingException, on malformed input.
        // The parsed personals are then set again using the given charset.
        InternetAddress[] aa = InternetAddress.parse(addresses);
        return setPersonals(aa, charset);
    }

    /**
     * Apply a given charset to the personal part of an InternetAddress
     * which has an already decoded personal string.
     */
    public static InternetAddress setPersonal2(InternetAddress address, String charset) throws MessagingException {
        // Wraps the single address in a one-element array so setPersonals can do the work. The
        // same object is modified and returned.
        InternetAddress[] addresses = new InternetAddress[1];
        addresses[0] = address;
        return setPersonals(addresses, charset)[0];
    }

    /**
     * Copy personal parts as decoded from the over-the-wire address field, and re-apply using a given
     * character set.
     */
    public static InternetAddress[] setPersonals(InternetAddress[] in, String encoding) throws MessagingException {
        // Modifies the array elements in place and returns the same array. Addresses with no
        // personal name are skipped. An unknown charset stops the loop with a MessagingException,
        // and elements before the failing one have already been changed.
        for (int i=0; i<in.length; i++) {
            String personal = in[i].getPersonal();
            try {
                if (personal != null) in[i].setPersonal(personal, encoding);
            } catch (UnsupportedEncodingException e) {
                throw new MessagingException(e.toString());
            }
        }
        return in;
    }

    public static InternetHeaders getHeaders(Message m) throws MessagingException {
        // Copies every header of the message into a new, detached InternetHeaders, in enumeration
        // order and with repeated names kept.
        InternetHeaders out = new InternetHeaders();
        Enumeration e = m.getAllHeaders();
        while (e.hasMoreElements()) {
            Header h = (Header) e.nextElement();
            out.addHeader(h.getName(), h.getValue());
        }
        return out;
    }

    public static InternetHeaders getFilteredHeaders(Message m) throws MessagingException {
        InternetHeaders out = new InternetHeaders();
        Enumeration e = m.getAllHeaders();
        while (e.hasMoreElements()) {
            Header h = (Header) e.nextElement();
            String name = h.getName();
            // Strip certain target headers
            if (name.startsWith(strings[39])) {
                continue;
            }
            out.addHeader(h.getName(), h.getValue());
        }
        return out;
    }

    /**
     * Copy a set of headers to a Message.
     */
    public static void applyHeaders(Message m, InternetHeaders headers) throws MessagingException {
        // addHeader appends rather than replaces, so headers already on the message stay and
        // repeated names appear more than once.
        Enumeration e = headers.getAllHeaders();
        while (e.hasMoreElements()) {
            Header h = (Header) e.nextElement();
            m.addHeader(h.getName(), h.getValue());
        }
    }

    /**
     * Add a MimeBodyPart which attaches a given binary file with an associated file name.
     */
    public static void addFileAttachment(MimeMultipart part, File file, String encoding) throws MessagingException {
        // The file's bytes come through FileDataSource only when the part's content is read, for
        // example when the message is written, and not in this method. The description is a prefix
        // plus the file name in the given charset, and setFileName applies the charset to the
        // name.
        MimeBodyPart b = new MimeBodyPart();
        FileDataSource ds = new FileDataSource(file);
        b.setDataHandler(new DataHandler(ds));
        b.setDescription(strings[41] + file.getName(), encoding);
        b.setDisposition(strings[40]);
        MailUtils.setFileName(b, file.getName(), encoding);
        part.addBodyPart(b);
    }

    /**
     * Parameter contentDisposition is usually MimeBodyPart.INLINE or MimeBodyPart.ATTACHMENT.
     */
    public static void addTextPart(MimeMultipart multipart, String text, String encoding, String contentDisposition) throws MessagingException {
        // Name the part after its position
        int c = multipart.getCount()+1;
        // For a multipart that already holds two parts, c is 3, so the name is strings[29] + "3" +
        // strings[31]. The count is read before the new part is added.
        String name = strings[29] + c + strings[31];
        MimeBodyPart part = new MimeBodyPart();
        // setText makes this a text/plain part and uses the given charset both for encoding and
        // for the charset parameter.
        part.setText(text, encoding);
        part.setDescription(strings[30] + name, encoding);
        part.setDisposition(contentDisposition);
        MailUtils.setFileName(part, name, encoding);
        multipart.addBodyPart(part);
    }

    /**
     * Returns a display name for the part: its file name, description, content ID or a default.
     */
    public static String getPartName(Part part) throws MessagingException {
        // Each source is tried only while the name so far is null or empty. The content ID is used
        // only for MimePart instances, and strings[13] is the last resort.
        String name = getFileName(part);

        if (name==null || name.length()<1)
            name = part.getDescription();

        if ((name==null || name.length()<1) && (part instanceof MimePart))
            name = ((MimePart)part).getContentID();

        if (name==null || name.length()<1)
            name = strings[13];

        return name;
    }


    /**
     * Dump the message structure.
     */
    public static String dump(Message m) throws MessagingException {
        // Starts at the root with an empty margin. The buffer begins with room for 1024 characters
        // and grows as dumpPart recurses.
        StringBuffer buf = new StringBuffer(1024);
        dumpPart(m, buf, "", true);
        return buf.toString();
    }

    /**
     * Writes one line per attribute, each starting with margin and a label from the strings table.
     * StringBuffer.append writes a missing value as the text null. MimePart instances also get
     * content ID, language (only when present), MD5 and transfer encoding. A null buf is returned
     * at once and nothing is written.
     */
    public static StringBuffer dumpPart(Part part, StringBuffer buf, String margin, boolean root) throws MessagingException {
        if (buf==null) return buf;

        ContentType contentType = safeContentType(part);
        String ct = contentType.toString();
        // First, dump headers for this part
        buf.append(margin);
        buf.append(strings[18]);
        buf.append(ct);
        buf.append('\n');

        String dis = part.getDisposition();
        buf.append(margin);
        buf.append(strings[23]);
        buf.append(dis);
        buf.append('\n');

        String description = part.getDescription();
        buf.append(margin);
        buf.append(strings[26]);
        buf.append(description);
        buf.append('\n');

        String name = getFileName(part);
        buf.append(margin);
        buf.append(strings[25]);
        buf.append(name);
        buf.append('\n');

        if (part instanceof MimePart) {
            MimePart mm = (MimePart) part;

            String contentID = mm.getContentID();
            buf.append(margin);
            buf.append(strings[27]);
            buf.append(contentID);
            buf.append('\n');

             String[] contentLanguage = mm.getContentLanguage();
            if (contentLanguage!=null) {
                buf.append(margin);
                buf.append(strings[22]);
                for (int i=0;i<contentLanguage.length;i++) {
                    if (i>0) buf.append(strings[11]);
                    buf.append(contentLanguage[i]);
                }
                buf.append('\n');
            }

            String md5 = mm.getContentMD5();
            buf.append(margin);
            buf.append(strings[20]);
            buf.append(md5);
            buf.append('\n');

            String horsey = mm.getEncoding();
            buf.append(margin);
            buf.append(strings[21]);
            buf.append(horsey);
            buf.append('\n');
        }
        buf.append('\n');

        // Recurse into the child parts
        if (root && contentType.match(strings[19])) {

            // partContent turns content failures into MessagingException, which propagates out
            // through dump.
            Multipart m = (Multipart) partContent(part);
            int count = m.getCount();
            for (int i=0;i<count;i++) {
                dumpPart(m.getBodyPart(i), buf, margin + strings[24], true);
            }
        }
        return buf;
    }


    public static ParsedHeader parseHeader(Part m, String contentType) throws MessagingException {
        // Only the first value of the strings[34] header is parsed. If the header is missing or
        // its parse raises ParseException, the contentType string passed in by the caller is
        // parsed instead.
        String[] dispoHeaders = m.getHeader( strings[34]);
        ParsedHeader out = null;
        if (dispoHeaders != null) {
            try {
                return new ParsedHeader(dispoHeaders[0]);
            } catch (javax.mail.internet.ParseException ae) {
                // drop through to default return
            }
        }
        out = new ParsedHeader(contentType);
        return out;
    }

    /**
     * Return a parsed content type from a message part.
     * This will never throw an exception
     */
    public static ContentType safeContentType(Part part) {
        String ct = null;
        try {
            // A MessagingException here leaves ct null, and parseContentType then starts from its
            // strings[42] default.
            ct = part.getContentType();
        } catch (MessagingException me) {
            // IGNORE, will default below if ct null
        }
        return parseContentType(ct);
    }

    public static ContentType multipartContentType(Multipart m) {
        String contentType = m.getContentType();
        return parseContentType(contentType);
    }

    /**
     * Parse a raw content-type string
     */
    public static ContentType parseContentType(String contentType) {
        // Works in three stages. First it parses the whole string. If that fails, it retries on
        // the lowercased text before the first ';' and then before the first space. If both fail,
        // it builds a fixed type from strings[43] and strings[44].
        if (contentType==null) {
            contentType = strings[42];
        }
        ContentType out = null;
        try {
            out = new ContentType(contentType);
        } catch (javax.mail.internet.ParseException ae) {
            // IGNORE
        }

        if (out==null) {
            // Try to rescue it by cutting off everything after the base type
            try {
                // A cut happens only when the character sits after position 0. The two retries are
                // independent: if both characters are present and the space cut parses, it
                // replaces the ';' result. If the space cut throws, the ';' result is kept.
                if (contentType.indexOf(';')>0) {
                    out = new ContentType(contentType.substring(0, contentType.indexOf(';')).toLowerCase());
                }
                if (contentType.indexOf(' ')>0) {
                    out = new ContentType(contentType.substring(0, contentType.indexOf(' ')).toLowerCase());
                }
            } catch (javax.mail.internet.ParseException ae) {
                // IGNORE
            }
        }

        if (out==null) {
            // Fall back to a default type
            out = new ContentType(strings[43], strings[44], null);
        }

        return out;
    }

    /**
     * Utility method to look at a MimeMessage and see if it looks
     * like an encrypted message.
     */
    public static boolean isEncrypted(Message message) throws MessagingException {
        // Only MimeMessage is inspected. With a null delimiter, getHeader returns just the first
        // value of the header. The test is a prefix check: the lowercased strings[2] header must
        // start with strings[3]. Otherwise the strings[0] header is examined.
        if (!(message instanceof MimeMessage)) return false;
        MimeMessage msg = (MimeMessage) message;
        String protocol = msg.getHeader(strings[2], null);
        if (protocol!=null && protocol.toLowerCase().indexOf(strings[3])==0) {
            return true;
        } else {
            String contentType = msg.getHeader(strings[0], null);
            if (contentType!=null) {
                contentType = contentType.toLowerCase();
                if (contentType.indexOf("")==0 || contentType.indexOf("")==0) return true;
            }
        }
        return false;
    }

    public static boolean isSigned(Message m) throws MessagingException {
        if (!(m instanceof MimeMessage)) return false;
        MimeMessage msg = (MimeMessage) m;
        // Same shape as isEncrypted, but the strings[2] header is tested for the prefix
        // strings[1].
        String protocol = msg.getHeader(strings[2], null);
        if (protocol!=null && protocol.toLowerCase().indexOf(strings[1])==0) {
            return true;
        } else {
            String contentType = msg.getHeader(strings[0], null);
            if (contentType!=null) {
                contentType = contentType.toLowerCase();
                if (contentType.indexOf("")==0 || contentType.indexOf("")==0) return true;
            }
        }
        return false;
    }

    /**
     * Return the filename of the part decoded
     */
    public static String getFileName(Part part) {
        String newName = null;
        try {
            // The part must be a MimePart, because this cast is not inside any ClassCastException
            // handler. Header-read failures are swallowed and leave the name null.
            newName = readFileName((MimePart)part);
        } catch (MessagingException me) {
            // IGNORE
        }
        if (newName!=null) {
            try {
                // If decoding fails, the raw, still-encoded name is returned.
                newName = MailUtil.decodeHeaderText(newName);
            } catch (Exception ioe) {
                // IGNORE, LET IT PASS
            }
        }
        return newName;
    }

    /**
     * Read the raw file name of a part from its headers.
     */
    private static String readFileName(MimePart part) throws MessagingException {
        // Checks the strings[34] disposition header first, using its strings[32] parameter. If
        // that is missing, it uses the strings[38] parameter followed by the numbered
        // continuations strings[36]+1, +2 and so on, stopping at the first gap. For example,
        // values ab, cd and ef give abcdef. A ParseException from ContentDisposition propagates,
        // and getFileName catches it.
        String name = null;

        String dispositionHeader = part.getHeader(strings[34], null);
        if ( dispositionHeader != null) {
            ContentDisposition disposition = new ContentDisposition(dispositionHeader);
            name = disposition.getParameter(strings[32]);
            if (name==null) {
                name = disposition.getParameter(strings[38]);
                if (name != null) {
                    // Join the numbered continuation parameters, at most 99 of them
                    for (int c=1;c<100;c++) {
                        String appendable = disposition.getParameter(strings[36] + c);
                        if (appendable==null) break;
                        name+=appendable;
                    }
                }
            }
         }
         // If name is still null, fall back to a parameter of another header parsed as a content type.
         if ( name == null) {
            // Uses the strings[35] parameter of the strings[37] header. If that header does not
            // parse, name stays null.
            String s1 = part.getHeader(strings[37], null);
            if (s1 != null)
                try {
                    ContentType contentType = new ContentType(s1);
                    name = contentType.getParameter(strings[35]);
                } catch (javax.mail.internet.ParseException ae) {
                    // IGNORE TO DEFAULT NULL
                }
            }

        if (false && name!=null) {
            try {
                name = MimeUtility.decodeText(name);
            } catch (UnsupportedEncodingException ue) {
                throw new MessagingException(strings[33], ue);
            }
        }
        return name;
     }



    /**
     * Set the file name of a part encoded in the given charset
     */
    public static void setFileName(Part p, String fileName, String charset) throws MessagingException {
        try {
            // If encodeWord fails for any reason, the unencoded name is set instead.
            fileName = MimeUtility.encodeWord(fileName, charset, null);
        } catch (Exception ex) {};
        p.setFileName(fileName);
    }


    private static void verifySignatures(SMIMESigned sign) throws Exception {
        // For each signer, finds the certificates matching its signer ID in a store built with
        // type strings[15] and provider strings[17]. It verifies against the first match and
        // prints one of two status lines. A signer with no matching certificate makes
        // certIter.next throw NoSuchElementException.
        CertStore certStore = sign.getCertificatesAndCRLs(strings[15], strings[17]);
        Iterator iter = sign.getSignerInfos().getSigners().iterator();

        while (iter.hasNext()) {
            SignerInformation signerInfo = (SignerInformation) iter.next();
            Iterator certIter = certStore.getCertificates(signerInfo.getSID()).iterator();
            X509Certificate cert = (X509Certificate) certIter.next();
            if (signerInfo.verify(cert, strings[17])) {
                System.out.println(strings[16]);
            } else {
                System.out.println(strings[14]);
            }
        }
    }

    public static Date getSentDate(Message message) {
        try {
            // Reads only the first strings[4] header value. If it contains ';', only the text
            // after the last one is parsed, so for a value such as "x; y" just " y" reaches
            // MailDateFormat. Any failure, including a parse error, returns null.
            String[] sentDates = message.getHeader(strings[4]);
            if (sentDates==null || sentDates.length==0) return null;
            String sentDate = (sentDates[0]);
            int note = -1;
            if ((note = sentDate.lastIndexOf(';')) != -1) {
                sentDate = sentDate.substring(note + 1);
            }
            MailDateFormat mdf = new MailDateFormat();
            return mdf.parse(sentDate);
        } catch (Throwable t) {
            return null;
        }
    }

    public static InputStream getRawStream(MimePart part) throws Exception {
        // MimeBodyPart and MimeMessage give their undecoded body. The MimeMultipart branch uses
        // getInputStream instead. Any other type throws an Exception that names the class.
        if (part instanceof MimeBodyPart) {
            return ((MimeBodyPart) part).getRawInputStream();
        } else if (part instanceof MimeMessage) {
            return ((MimeMessage) part).getRawInputStream();
        } else if (part instanceof MimeMultipart) {
            return part.getInputStream();
        } else {
            throw new Exception(strings[9] + part.getClass().getName());
        }
    }

    public static String getCharset(Part part) {
        ContentType contentType = safeContentType(part);
        if (contentType==null) return null;
        // Returns the strings[8] parameter of the part's content type, or null when the type has
        // no such parameter.
        String charset = contentType.getParameter(strings[8]);
        return charset;
    }

    private static char[] decodeChars(String value) {
        // A value shorter than two characters has its first character XORed with 55 before
        // decodeString runs.
        char[] out = value.toCharArray();
        if (out.length<2) out[0]=(char)((int)out[0] ^ 55);
        return out;
    }

    private static String decodeString(char[] in) {
        // Replaces each character in place by XOR with a key picked by index modulo 5 from five
        // values, then returns the interned string.
        for (int i=0;i<in.length;i++) {
            in[i] = (char) ((((int)in[i]) ^ ((i%5==0) ? 67 : (i%5==1) ? 43 : (i%5==2) ? 8 : (i%5==3) ? 21 : 55)));
        }
        return new String(in).intern();
    }



}
