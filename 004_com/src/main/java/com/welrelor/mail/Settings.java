/*
 * Walks a MIME part tree, collects text bodies into four string buffers and records the remaining
 * leaves as PartInfo entries for the attachment list. parse calls parseMessage, which starts the
 * recursive parseContent through parseRoot. Signed, encrypted, multipart and embedded-message
 * branches unwrap their content and recurse, and PGP and S/MIME outcomes are folded into
 * decryptResult and signatureResult. After the walk, parseMessage moves text parts that fit the
 * size limit into the buffers, picks a main part and fills in default results. Intermediate data
 * for decryption and verification goes to temporary files, which stay on disk until
 * deleteTempFiles runs, and an instance can be parsed only once because typeStack stays set.
 */
package com.welrelor.mail;

import com.sun.mail.util.BASE64DecoderStream;
import com.welrelor.a.a.cert.CertKeyStore;
import com.welrelor.a.a.cert.CertificateChain;
import com.welrelor.a.a.cert.CertificateInfo;
import com.welrelor.a.a.cert.CertificateKind;
import com.welrelor.a.a.cert.CertificateLookup;
import com.welrelor.a.a.cert.RecipientLookup;
import com.welrelor.a.a.pgp.PgpPublicKeyLookup;
import com.welrelor.a.a.pgp.PgpResult;
import com.welrelor.a.a.pgp.PgpSecretKeyLookup;
import com.welrelor.a.a.pgp.PgpUtil;
import com.welrelor.util.Base64InputStream;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.IOUtils;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.PatternReplacingInputStream;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;

/**
 * Parsed message contents including headers, text and html parts, and
 * attachments.
 */
public class Settings {

    /**
     * Used by getReader as the start of the text for a part whose charset cannot be resolved, so
     * that reader yields this prefix followed by the ByteEncoder form of the raw bytes instead of
     * decoded text.
     */
    public static final String              headerPrefix             = decode(toChars(""));
    /**
     * Set from the string table by the constructor and used by resolveCharset when a part's
     * content type has no charset parameter; getReader skips it while ignoreCharset is true.
     */
    public String                           defaultCharset;

    /**
     * Filled by parseMessage from the first eligible part matching strings[55], and only while it
     * is still empty.
     */
    private StringBuffer                    headerBuffer;
    /**
     * Takes the first part matching strings[20], and also receives the whole text of any part
     * whose unwrapping fails, through appendPlainText.
     */
    private StringBuffer                    textBuffer;
    /**
     * Takes later parts matching strings[20] once textBuffer already holds text.
     */
    private StringBuffer                    htmlBuffer;
    /**
     * Takes parts matching strings[55] that do not qualify for headerBuffer.
     */
    private StringBuffer                    otherBuffer;
    /**
     * Recomputed every time a multipart is entered, nested ones included, and not restored when
     * the multipart is left; while true it enables the two leaf branches that skip or decrypt the
     * children of a signed multipart.
     */
    private boolean                         signedMultipart;
    /**
     * Created on first use by trackTempFile; it holds every temporary file made during parsing or
     * by PartInfo.openStream so deleteTempFiles can remove them.
     */
    private ArrayList                       tempFiles;
    /**
     * Content types of the enclosing multiparts, top first, which PartInfo reads as the parent
     * type; once non-null it also marks the instance as already parsed.
     */
    private Stack                           typeStack;

    // Attachment list
    private Collection                      parts;  //(PartInfo)
    /**
     * Assigned either by the PartInfo constructor while parts are recorded or by the fallback pass
     * in parseMessage.
     */
    private PartInfo                        mainPart;

    /**
     * Gates only the inline detection on text leaves; the PGP/MIME multipart and signed-child
     * branches run whatever its value.
     */
    public boolean                          pgpEnabled               = false;
    /**
     * Asked once per recipient of an S/MIME envelope and must be set before an enveloped part is
     * parsed.
     */
    public RecipientLookup                  keyLookup;
    /**
     * Secret-key lookup handed to every PgpUtil.decryptAndVerify call, including those made later
     * by PartInfo.openStream.
     */
    public PgpSecretKeyLookup                    cipherConfig;
    /**
     * Set by the S/MIME signature branch and by verifySignatures; parseMessage falls back to
     * CertificateKind.DEFAULT when nothing set it.
     */
    public CertificateKind                       signatureResult;
    /**
     * Combined from every PGP operation through mergeResult; parseMessage falls back to
     * PgpResult.UNSIGNED when no PGP operation ran.
     */
    public PgpResult                      decryptResult;
    /**
     * Trust source that verifySignatures searches, first by issuer and serial, then by issuer
     * name.
     */
    public CertificateLookup                       trustStore;
    /**
     * Public-key lookup passed to every PGP verify and decryptAndVerify call.
     */
    public PgpPublicKeyLookup                processOptions;
    /**
     * encrypted is set after an S/MIME envelope is opened; decoded is set after a PGP decryption
     * and stays true, so every PartInfo created later in the same walk gets decodeStream true.
     */
    public boolean                          encrypted, decoded;
    /**
     * When true, getReader passes no default charset, so a part whose content type has no charset
     * parameter takes the encoded path.
     */
    public boolean ignoreCharset;
    /**
     * Limit on characters per part counted by readInto; newlines are not counted.
     */
    private static final int MAX_CHARS = 64000;
    /**
     * Filled once by the static initialiser; the methods below refer to entries only by index.
     */
    private static String[] strings;

    /**
     * Creates only the four buffers; parts, typeStack and tempFiles stay null until parsing needs
     * them, and the static initialiser has already filled strings[52] before any instance exists.
     */
    public Settings() {

        defaultCharset = strings[52];
        headerBuffer = new StringBuffer();
        textBuffer = new StringBuffer();
        htmlBuffer = new StringBuffer();
        otherBuffer = new StringBuffer();
    }

    static {
        // Class initialisation fills all 56 entries by running each literal through toChars and
        // then decode.
        strings = new String[56];
        
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        strings[14] = decode(toChars(""));
        strings[15] = decode(toChars(""));
        strings[16] = decode(toChars(""));
        strings[17] = decode(toChars(""));
        strings[18] = decode(toChars(""));
        strings[19] = decode(toChars(""));
        strings[20] = decode(toChars(""));
        strings[21] = decode(toChars(""));
        strings[22] = decode(toChars(""));
        strings[23] = decode(toChars(""));
        strings[24] = decode(toChars(""));
        strings[25] = decode(toChars(""));
        strings[26] = decode(toChars(""));
        strings[27] = decode(toChars(""));
        strings[28] = decode(toChars(""));
        strings[29] = decode(toChars(""));
        strings[30] = decode(toChars(""));
        strings[31] = decode(toChars(""));
        strings[32] = decode(toChars(""));
        strings[33] = decode(toChars(""));
        strings[34] = decode(toChars(""));
        strings[35] = decode(toChars(""));
        strings[36] = decode(toChars(""));
        strings[37] = decode(toChars(""));
        strings[38] = decode(toChars(""));
        strings[39] = decode(toChars(""));
        strings[40] = decode(toChars(""));
        strings[41] = decode(toChars(""));
        strings[42] = decode(toChars(""));
        strings[43] = decode(toChars(""));
        strings[44] = decode(toChars(""));
        strings[45] = decode(toChars(""));
        strings[46] = decode(toChars(""));
        strings[47] = decode(toChars(""));
        strings[48] = decode(toChars(""));
        strings[49] = decode(toChars(""));
        strings[50] = decode(toChars(""));
        strings[51] = decode(toChars(""));
        strings[52] = decode(toChars(""));
        strings[53] = decode(toChars(""));
        strings[54] = decode(toChars(""));
        strings[55] = decode(toChars(""));
    }

    /**
     * Passes false so qualifying text parts are moved into the buffers; embedded messages are
     * parsed with true instead, which keeps all their parts in the list.
     */
    public void parse(Part part) throws MessagingException {
        parseMessage(part, false);
    }

    /**
     * Parse message headers, body text, and attachments.
     * 
     * @param part root part of the message
     * @throws MessagingException
     */
    private void parseMessage(Part part, boolean ignoreParts)
            throws MessagingException {

        boolean bool;
        ContentType type;

        // typeStack is never reset, so calling this a second time on the same instance always
        // throws.
        if (typeStack != null) {
            throw new RuntimeException(strings[54]);
        }
        typeStack = new Stack();

        // Build file/part lists from mime structure
        parseRoot(part);

        // Copy text parts into local buffers
        List removeParts = new ArrayList();
        Iterator iterator;
        // First pass: only parts carrying the strings[3] disposition, which parseRoot and the
        // leading or non-alternative multipart children receive, can move into a buffer.
        if (parts != null && !ignoreParts) {
            iterator = parts.iterator();
            while (iterator.hasNext()) {
                PartInfo partInfo = (PartInfo) iterator.next();
                type = partInfo.getContentType();
                if (partInfo.getInfo().hasDisposition(strings[3])) {
                    if (type.match(strings[55])) {
                        // headerBuffer takes this part only while empty and only if the part is
                        // named strings[25] or no plain text has been collected yet; for example,
                        // with textBuffer empty the first such part goes here and a second one
                        // goes to otherBuffer.
                        if (headerBuffer.length() == 0 && (partInfo.getName()
                                .equalsIgnoreCase(strings[25])
                                || textBuffer.length() == 0)) {
                            // readInto returns true only when the whole part fitted under
                            // MAX_CHARS, so only complete copies are removed from the attachment
                            // list and a truncated part stays available as an attachment.
                            if (readInto(partInfo.part, headerBuffer, true)) {
                                removeParts.add(partInfo);
                            } else if (partInfo.getName()
                                    .equals(strings[25])) {
                                // A truncated part called strings[25] gets a name built from
                                // strings[53], the current time in milliseconds and strings[23],
                                // and the fallback pass below skips names with that prefix.
                                partInfo.name = new StringBuffer(strings[53])
                                        .append(System.currentTimeMillis())
                                        .append(strings[23])
                                        .toString();
                            }
                        } else if (readInto(partInfo.part, otherBuffer, true)) {
                            removeParts.add(partInfo);
                        }
                    } else if (type.match(strings[20])) {
                        // The first part of this type becomes the plain text and any later one
                        // goes to htmlBuffer, whatever its subtype.
                        if (textBuffer.length() == 0) {
                            if (readInto(partInfo.part, textBuffer, false)) {
                                removeParts.add(partInfo);
                            }
                        } else if (readInto(partInfo.part, htmlBuffer, false)) {
                            removeParts.add(partInfo);
                        }
                    }
                }
            }
        }

        // Without plain text, the first matching part becomes the main part,
        // unless it has a file name.
        if (textBuffer.length() == 0 && parts != null) {
            iterator = parts.iterator();
            while (iterator.hasNext()) {
                PartInfo partInfo = (PartInfo) iterator.next();
                // A candidate must match strings[55], have a name and not carry the prefix that
                // was given to truncated parts.
                bool = partInfo.getContentType().match(strings[55])
                        && partInfo.name != null
                        && !partInfo.name.startsWith(strings[53]);
                // The scan stops at the first candidate; one with a real file name ends the scan
                // without a main part, any other becomes the main part and is renamed strings[25].
                if (bool && MailUtils.getFileName(partInfo.part) != null) {
                    break;
                }
                if (bool) {
                    mainPart = partInfo;
                    partInfo.name = strings[25];
                    break;
                }
            }
        }
        // Parts copied in full to a buffer leave the attachment list only now, after both passes
        // have seen them.
        if (parts != null)
            parts.removeAll(removeParts);
        // Results stay unset during the walk when no signature or PGP step ran, so defaults are
        // filled in here.
        if (signatureResult == null)
            signatureResult = CertificateKind.DEFAULT;
        if (decryptResult == null)
            decryptResult = PgpResult.UNSIGNED;
    }

    /**
     * Every recursion into unwrapped or decrypted content goes through here, so each payload
     * starts again with the strings[3] disposition.
     */
    protected void parseRoot(Part part) throws MessagingException {
        parseContent(part, strings[3]);
    }

    protected void parseContent(Part part, String disposition)
            throws MessagingException {

        // True means the part is recorded as a PartInfo at the end; each branch that unwraps
        // content clears it, while failed S/MIME envelope, PGP child or inline attempts leave it
        // true so the original part is still listed.
        boolean bool = true;
        ContentType type = MailUtils.safeContentType(part);
        // A part that arrived with the strings[32] disposition but has a Content-ID is handled as
        // if it had strings[3].
        if (disposition.equals(strings[32]) && (part instanceof MimeBodyPart) &&
                ((MimeBodyPart) part).getContentID() != null) {
            disposition = strings[3];
        }
        ParsedHeader info = MailUtils.parseHeader(part, disposition);
        // Signed container: a strings[42] parameter equal to strings[37] selects PGP verification,
        // anything else is treated as S/MIME.
        if (type.match(strings[51])) {

            // PGP/MIME signature - verify and parse the signed content
            if (type.getParameter(strings[42]).equalsIgnoreCase(
                    strings[37])) {
                Part logoPart = null;
                FileOutputStream output = null;
                FileInputStream input = null;
                FileInputStream input2 = null;
                try {
                    MimeMultipart multi = (MimeMultipart) MailUtils.partContent(part);
                    int count = multi.getCount();
                    // Exactly two body parts are required; any other count throws, and the catch
                    // below records PgpResult(2) without parsing a signed body.
                    if (count != 2) {
                        throw new Exception(strings[29] + count +
                                strings[27]);
                    }

                    // The first body part is the signed content and is written with writeTo,
                    // headers included, so verification sees its exact bytes.
                    logoPart = multi.getBodyPart(0);
                    File decryptFile = File.createTempFile(strings[48],
                            strings[38]);
                    trackTempFile(decryptFile);
                    output = new FileOutputStream(decryptFile);
                    OutputStream buf = new BufferedOutputStream(output);
                    logoPart.writeTo(buf);
                    buf.close();
                    output.close();
                    output = null;

                    // The second body part is the detached signature, saved to its own temporary
                    // file.
                    BodyPart signaturePart = multi.getBodyPart(1);
                    File logoFile = File.createTempFile(strings[19],
                            strings[38]);
                    trackTempFile(logoFile);
                    output = new FileOutputStream(logoFile);
                    buf = new BufferedOutputStream(output);
                    signaturePart.writeTo(buf);
                    buf.close();
                    output.close();
                    output = null;
                    input = new FileInputStream(decryptFile);
                    input2 = new FileInputStream(logoFile);
                    // The content stream goes first and the signature stream second; the outcome
                    // is combined into decryptResult.
                    mergeResult(PgpUtil.verifyWithKeyRing(input, input2,
                            processOptions));

                } catch (Throwable e) {
                    SharedCounters.getInstance().logMessageException(
                            2, strings[41], e);
                    decryptResult = new PgpResult(2);

                } finally {
                    // maintenance on the streams
                    if (output != null)
                        try {
                            output.close();
                        } catch (IOException e) {
                            SharedCounters.getInstance().logException(
                                    2, e);
                        }
                    if (input != null)
                        try {
                            input.close();
                        } catch (IOException e) {
                            SharedCounters.getInstance().logException(
                                    2, e);
                        }
                    if (input2 != null)
                        try {
                            input2.close();
                        } catch (IOException e) {
                            SharedCounters.getInstance().logException(
                                    2, e);
                        }
                }
                // The signed container itself is never listed; without a content part, its raw
                // text goes into textBuffer instead.
                bool = false;
                if (logoPart != null) {
                    parseRoot(logoPart);

                } else {
                    appendPlainText(part);
                }

                return;
            }

            // S/MIME signature - verify and parse the signed content; the
            // signed part itself stays in the part list
            Part logoPart = null;
            // logoPart is first set to body part 0 so that, if SMIMESigned cannot be built, the
            // unverified first part is still parsed.
            try {
                MimeMultipart multi = (MimeMultipart) MailUtils.partContent(part);
                logoPart = multi.getBodyPart(0);
                SMIMESigned signed = new SMIMESigned(multi);
                logoPart = signed.getContent();
                verifySignatures(signed);

            } catch (Throwable e) {
                SharedCounters.getInstance().logMessageException(
                        2, strings[40], e);
                // Any failure in reading or verifying records CertificateKind(2), replacing
                // whatever verifySignatures had set.
                signatureResult = new CertificateKind(2);
            }
            if (logoPart != null) {
                parseRoot(logoPart);

            } else {
                appendPlainText(part);
            }

        } else if (type.match(strings[49])) {
            // Every multipart overwrites this flag; it is true only when the subtype equals
            // strings[43] and the strings[42] parameter equals strings[33].
            signedMultipart = type.getSubType()
                    .equalsIgnoreCase(strings[43]) &&
                    type.getParameter(strings[42])
                            .equalsIgnoreCase(
                                    strings[33]);
            bool = false;
            Multipart multi = (Multipart) MailUtils.partContent(part);
            // Pushed before the children are parsed so their PartInfo constructors see this type
            // as the parent, and popped in finally even after a failure.
            typeStack.push(type);
            // For a multipart not matching strings[50], children after the first get strings[32];
            // three children therefore get strings[3], strings[32], strings[32], while a matching
            // multipart gives strings[3] to all of them.
            boolean isAlternative = !type.match(strings[50]);
            try {
                int count = multi.getCount();
                for (int i = 0; i < count; i++) {
                    parseContent(multi.getBodyPart(i), i > 0 && isAlternative
                            ? strings[32]
                            : strings[3]);
                }

            } catch (Exception e) {
                LogFacade.logError(141, e);
                appendPlainText(part);
            } finally {
                typeStack.pop();
            }

            return;
        } else if (type.match(strings[26])) {
            // An attached message is parsed by a fresh instance with ignoreParts true, so its text
            // stays in its part list; that instance has none of this one's lookups or flags, and
            // it tracks its own temporary files.
            Part logoPart = (MimeMessage) MailUtils.partContent(part);
            Settings embedded = new Settings();
            embedded.parseMessage(logoPart, true);
            PartInfo partInfo;
            for (Iterator iterator = embedded.parts.iterator(); iterator
                    .hasNext();) {
                partInfo = (PartInfo) iterator.next();
                // Embedded parts with strings[3] are demoted to strings[32]; one named strings[25]
                // is renamed to the hex time plus strings[23], so a time of 1000 ms gives 3e8
                // followed by strings[23].
                if (partInfo.info.hasDisposition(strings[3])) {
                    partInfo.info.setDisposition(strings[32]);
                    if (partInfo.getName().equals(strings[25])) {
                        partInfo.name = (new StringBuffer()).append(Long.toHexString(
                                System.currentTimeMillis())).append(strings[23]).toString();
                    }
                }
            }

            if (parts == null)
                parts = new ArrayList();
            parts.addAll(embedded.parts);
            bool = false;
            return;
        } else if ((part instanceof MimeBodyPart || part instanceof MimeMessage) &&
                (type
                        .match(strings[39]) || type.match(strings[24]))) {
            try {
                SMIMEEnveloped enveloped = (part instanceof MimeBodyPart)
                        ? new SMIMEEnveloped((MimeBodyPart) part)
                        : new SMIMEEnveloped((MimeMessage) part);
                RecipientInformation recipientInfo = null;
                CertKeyStore privateServerKey = null;
                // The loop stops at the first recipient for which keyLookup returns a key; later
                // recipients are not tried.
                for (Iterator it =
                        enveloped.getRecipientInfos().getRecipients().iterator(); it.hasNext()
                        && privateServerKey == null;) {
                    RecipientInformation recipient = (RecipientInformation) it.next();
                    CertKeyStore privateKey = keyLookup.lookup(recipient.getRID());
                    if (privateKey != null) {
                        recipientInfo = recipient;
                        privateServerKey = privateKey;
                    }
                }

                // With no usable key this throws into the catch below, which only logs, so bool
                // stays true and the encrypted part is listed as it is.
                if (recipientInfo == null) {
                    throw new Exception(strings[30]);
                }

                // The recipient content is decrypted with the private key using provider
                // strings[14], turned into a body part and parsed as new root content.
                Part logoPart = SMIMEUtil.toMimeBodyPart(recipientInfo.getContent(
                        privateServerKey.getPrivateKey(), strings[14]));
                parseRoot(logoPart);
                bool = false;
                encrypted = true;
                return;

            } catch (Throwable e) {
                SharedCounters.getInstance().logMessageException(
                        2, strings[22], e);
            }
        } else if ((part instanceof MimeBodyPart) && signedMultipart && type.match(strings[33])) {
            bool = false;
            return;
        } else if ((part instanceof MimeBodyPart) && signedMultipart && type.match(strings[28])) {
            FileOutputStream output = null;
            FileInputStream input = null;
            try {
                File originalFile = File.createTempFile(strings[31],
                        strings[38]);
                trackTempFile(originalFile);
                output = new FileOutputStream(originalFile);
                OutputStream buf = new BufferedOutputStream(output);
                part.writeTo(buf);
                buf.close();
                output.close();
                output = null;
                input = new FileInputStream(originalFile);
                InputStream readBuf = new BufferedInputStream(input);
                File decryptFile = File.createTempFile(strings[47],
                        strings[38]);
                trackTempFile(decryptFile);
                output = new FileOutputStream(decryptFile);
                buf = new BufferedOutputStream(output);
                // This local name hides the field; the field changes only through mergeResult.
                PgpResult decryptResult = PgpUtil.decryptAndVerify(readBuf, buf, cipherConfig,
                        processOptions);
                mergeResult(decryptResult);
                readBuf.close();
                input.close();
                input = null;
                buf.close();
                output.close();
                output = null;
                input = new FileInputStream(decryptFile);
                readBuf = new BufferedInputStream(input);
                // The decrypted file is read back as a body part with its own headers, and
                // parseRoot runs before the stream is closed.
                Part logoPart = new MimeBodyPart(readBuf);
                parseRoot(logoPart);
                readBuf.close();
                input.close();
                input = null;
                decoded = true;
                bool = false;
                return;

            } catch (Throwable e) {
                SharedCounters.getInstance().logMessageException(
                        2, strings[44], e);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        SharedCounters.getInstance().logException(
                                2, e);
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        SharedCounters.getInstance().logException(
                                2, e);
                    }
                }
            }
        } else if (type.match(strings[20]) &&
                !info.hasDisposition(strings[32]) && pgpEnabled) {
            FileOutputStream output = null;
            FileInputStream input = null;
            try {
                // Look for markup at the start of the message text
                BufferedReader reader = getReader(part);
                boolean startsSMIME = false;
                boolean startsPGPInline = false;
                String line = reader.readLine();
                int numLines = 0;
                while (numLines < 5 && line != null && !startsSMIME &&
                        !startsPGPInline) {
                    startsSMIME = line != null && line.startsWith(strings[21]);
                    startsPGPInline = line != null &&
                            line.startsWith(strings[35]);
                    numLines++;
                }

                // Encoded content - decrypt and parse the protected content
                if (startsSMIME) {
                    File originalFile = File.createTempFile(strings[31],
                            strings[38]);
                    trackTempFile(originalFile);
                    output = new FileOutputStream(originalFile);
                    OutputStream buf = new BufferedOutputStream(output);
                    part.writeTo(buf);
                    buf.close();
                    output.close();
                    output = null;
                    input = new FileInputStream(originalFile);
                    InputStream buf1 = new BufferedInputStream(input);
                    InputStream readBuf = new PatternReplacingInputStream(buf1,
                            key, iv);
                    File decryptFile = File.createTempFile(strings[47],
                            strings[38]);
                    trackTempFile(decryptFile);
                    output = new FileOutputStream(decryptFile);
                    buf = new BufferedOutputStream(output);
                    PgpResult result = PgpUtil.decryptAndVerify(readBuf, buf,
                            cipherConfig, processOptions);
                    mergeResult(result);
                    readBuf.close();
                    input.close();
                    input = null;
                    buf.close();
                    output.close();
                    output = null;
                    input = new FileInputStream(decryptFile);
                    readBuf = new BufferedInputStream(input);
                    MimeBodyPart newPart = new MimeBodyPart(readBuf);
                    parseRoot(newPart);
                    readBuf.close();
                    input.close();
                    input = null;
                    decoded = true;
                    bool = false;
                } else if (startsPGPInline) {

                    // PGP inline signature - verify the signed text
                    ByteArrayOutputStream signed = new ByteArrayOutputStream();
                    // Skips lines up to the first blank one; reaching the end of the text first
                    // throws into the catch below.
                    while (line != null && line.trim().length() > 0) {
                        line = reader.readLine();
                    }
                    if (line == null)
                        throw new Exception(strings[46]);

                    line = reader.readLine();
                    if (line == null)
                        throw new Exception(strings[34]);
                    String charsetName = resolveCharset(part, defaultCharset);
                    boolean startsSignature = line
                            .startsWith(strings[18]);
                    // Gathers the signed text up to a line starting with strings[18], putting CRLF
                    // between lines but not after the last; lines a and b followed by the marker
                    // give the bytes a, CR, LF, b.
                    while (!startsSignature) {
                        signed.write(line.getBytes(charsetName));
                        line = reader.readLine();
                        if (line == null)
                            throw new Exception(strings[34]);
                        startsSignature = line
                                .startsWith(strings[18]);
                        if (!startsSignature) {
                            signed.write('\r');
                            signed.write('\n');
                        }
                    }

                    byte[] signedBytes = signed.toByteArray();
                    signed.reset();
                    // The second block starts with the marker line and runs through the first line
                    // starting with strings[45]; lines that are a single space become empty, and
                    // CRLF follows every line except the last.
                    boolean startsContent = line
                            .startsWith(strings[45]);
                    while (!startsContent) {
                        signed.write(line.getBytes(charsetName));
                        line = reader.readLine();
                        if (line == null)
                            throw new Exception(strings[34]);
                        if (line.equals(" "))
                            line = "";
                        startsContent = line
                                .startsWith(strings[45]);
                        signed.write('\r');
                        signed.write('\n');
                    }

                    signed.write(line.getBytes(charsetName));
                    byte contentBytes[] = signed.toByteArray();
                    // The first block is passed first and the block ending with the strings[45]
                    // line second, the same argument order as in the PGP/MIME branch.
                    ByteArrayInputStream content = new ByteArrayInputStream(signedBytes);
                    ByteArrayInputStream signature = new ByteArrayInputStream(contentBytes);
                    mergeResult(PgpUtil.verifyWithKeyRing(content, signature,
                            processOptions));
                    // Only the inline path clears bool here; a text part with neither marker falls
                    // through and is listed normally.
                    bool = false;
                }
            } catch (Throwable e) {
                SharedCounters.getInstance().logMessageException(
                        2, strings[36], e);
                appendPlainText(part);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        SharedCounters.getInstance().logException(
                                2, e);
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        SharedCounters.getInstance().logException(
                                2, e);
                    }
                }
            }
        }

        // Any part not unwrapped above becomes an attachment entry; PartInfo reads typeStack and
        // may set mainPart while it is built.
        if (bool) {
            if (parts == null)
                parts = new ArrayList();
            parts.add(new PartInfo(part, type, info, decoded));
        }
    }

    private boolean appendPlainText(Part part)
            throws MessagingException {
        return readInto(part, textBuffer, false);
    }

    /**
     * Reads the decoded text line by line; each line is added with a trailing newline while the
     * running count stays under MAX_CHARS, and the first line reaching the limit is dropped and
     * replaced by strings[2].
     */
    private boolean readInto(Part part, StringBuffer sb, boolean unbounded)
            throws MessagingException {

        boolean sizeOkay = true;
        try {
            BufferedReader br = getReader(part);
            int totalChars = 0;
            for (String line; (line = br.readLine()) != null;) {
                totalChars += line.length();
                // For example, lines of 40000 and 30000 characters reach 70000, at or over 64000,
                // so only the first line is kept and the method returns false.
                if (totalChars >= MAX_CHARS) {
                    sb.append(strings[2]);
                    sizeOkay = false;
                    break;
                }
                sb.append(line).append('\n');
            }

            // The reader is closed only on the normal path; an IOException is rethrown as a
            // MessagingException carrying its text.
            br.close();
            return sizeOkay;

        } catch (IOException e) {
            throw new MessagingException(e.toString());
        }
    }

    /**
     * Falls back from the decoded stream to the raw stream of a MimeBodyPart or MimeMessage when
     * getInputStream throws; any other part type fails with strings[1].
     */
    public BufferedReader getReader(final Part part) throws MessagingException {

        InputStream input = null;
        try {
            input = part.getInputStream();
        } catch (Exception e) {
            if (part instanceof MimeBodyPart) {
                input = ((MimeBodyPart) part).getRawInputStream();
            } else if (part instanceof MimeMessage) {
                input = ((MimeMessage) part).getRawInputStream();
            } else {
                throw new MessagingException(strings[1]);
            }
        }
        try {
            String charset = resolveCharset(
                    part, ignoreCharset ? null : defaultCharset);
            // Without a charset, the whole content is read into memory and returned as
            // headerPrefix followed by ByteEncoder output instead of decoded text.
            if (charset == null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                StreamCopier.getThreadInstance().copy(input, output);
                input.close();
                output.close();
                String encodedText = headerPrefix + ByteEncoder.encode(
                        output.toByteArray());
                return new BufferedReader(new StringReader(encodedText));
            }
            InputStreamReader reader = null;
            // An unknown or malformed charset name leaves reader null, and the reader is then
            // built with strings[0] mapped through MimeUtility.javaCharset.
            try {
                reader = new InputStreamReader(input, charset);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            }
            if (reader == null) {
                charset = MimeUtility.javaCharset(strings[0]);
                reader = new InputStreamReader(input, charset);
            }
            return new BufferedReader(reader);

        } catch (IOException e) {
            e.printStackTrace();
            throw new MessagingException(e.toString());
        }
    }

    /**
     * Always applies defaultCharset as the default, whatever ignoreCharset says.
     */
    public String getCharset(Part part) throws MessagingException {
        return resolveCharset(part, defaultCharset);
    }

    /**
     * Reads the strings[5] parameter of the content type and replaces the value strings[4] by
     * strings[6], ignoring case, before mapping to a Java charset name; it returns null only when
     * the parameter is absent and no default is given.
     */
    public static String resolveCharset(Part part, String defaultValue)
            throws MessagingException {
        String charset = null;
        String rawCharset = MailUtils.safeContentType(part)
                .getParameter(strings[5]);
        if (rawCharset != null) {
            if (rawCharset.equalsIgnoreCase(strings[4])) {
                rawCharset = strings[6];
            }
            charset = MimeUtility.javaCharset(rawCharset);
        } else if (defaultValue != null)
            charset = MimeUtility.javaCharset(defaultValue);
        return charset;
    }

    /**
     * Uses no instance state; MailUtils.dumpPart builds the whole text with an empty prefix.
     */
    public static String extractText(Message message) throws MessagingException {
        StringBuffer sb = new StringBuffer(1024);
        MailUtils.dumpPart(message, sb, "", true);
        return sb.toString();
    }

    /**
     * Each signer is checked against the first certificate the message's store gives for its SID:
     * kind 1 is trusted, kind 3 is a valid signature from an unknown issuer, kind 2 is a failed
     * check, and a signer without a certificate makes it2.next throw to the caller, which records
     * CertificateKind(2).
     */
    private void verifySignatures(SMIMESigned signed) throws Exception {
        boolean allValid = true;
        CertStore certs = signed.getCertificatesAndCRLs(strings[9],
                strings[14]);
        SignerInformationStore signers = signed.getSignerInfos();
        Collection signers2 = signers.getSigners();
        Iterator it = signers2.iterator();
        Collection allCerts = new ArrayList();
        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            Collection aliasCerts = certs.getCertificates(signer.getSID());
            Iterator it2 = aliasCerts.iterator();
            X509Certificate certLeaf = (X509Certificate) it2.next();
            CertificateInfo certInfo = new CertificateInfo();
            certInfo.chain = new CertificateChain(certLeaf);

            boolean signOkay = false;
            try {
                // A verify call that throws is logged and counts as a failed signature.
                signOkay = signer.verify(certLeaf, strings[14]);
            } catch (Throwable e) {
                LogFacade.logError(141, strings[16], e);
            }
            // A valid signature is then looked up in the trusted certificates
            if (signOkay) {
                // An exact issuer-and-serial match is tried first; failing that, the issuer's DN
                // is looked up by alias and the leaf is checked against that certificate.
                CertificateChain chain = trustStore.findChain(
                        certInfo.chain.getIssuerAndSerial());
                if (chain == null) {
                    LogFacade.log(141, strings[7]);
                    Principal issuerDn = certInfo.chain.getCertificate().getIssuerDN();
                    String issuerDnString = issuerDn.getName();
                    CertificateChain issuerCert = trustStore.findChainByAlias(
                            issuerDnString);
                    if (issuerCert == null) {
                        LogFacade.log(141, strings[8] +
                                issuerDnString +
                                strings[13]);
                        // Issuer cert not found in trust list
                        certInfo.kind = 3;

                    } else if (certInfo.chain.isSignedBy(issuerCert)) {
                        LogFacade.log(141, strings[15] +
                                issuerDnString +
                                strings[11]);
                        // Signed by a trusted issuer.
                        certInfo.kind = 1;

                    } else {
                        LogFacade.log(141, strings[10] +
                                issuerDnString +
                                strings[12]);
                        // Not signed by the trusted issuer.
                        certInfo.kind = 3;
                    }

                } else {
                    certInfo.kind = 1;
                }

            } else {
                certInfo.kind = 2;
                allValid = false;
            }

            allCerts.add(certInfo);
        }

        // Only kind 2 clears allValid, so two signers of kind 1 and 3 still give
        // CertificateKind(1), and both carry every signer's CertificateInfo.
        if (allValid) {
            signatureResult = new CertificateKind(1);
            signatureResult.signers =
                    allCerts;
        } else {
            signatureResult = new CertificateKind(2);
            signatureResult.signers =
                    allCerts;
        }
    }

    /**
     * Files already gone are skipped and failed deletes are only logged; the list is cleared
     * either way, so files that could not be deleted are no longer tracked, and decrypted streams
     * from openStream read files held here.
     */
    public void deleteTempFiles() {

        if (tempFiles != null) {
            Iterator fileit = tempFiles.iterator();
            while (fileit.hasNext()) {
                File file = (File) fileit.next();
                if (file.exists()) {
                    if (!file.delete()) {
                        SharedCounters.getInstance().logMessage(
                                2,
                                strings[17] + file.getAbsolutePath());
                    }
                }
            }

            tempFiles.clear();
        }
    }

    /**
     * Creates the list on first use; every temporary file must be registered here to be removed by
     * deleteTempFiles.
     */
    private void trackTempFile(File file) {

        if (tempFiles == null) {
            tempFiles = new ArrayList();
        }
        tempFiles.add(file);
    }

    /**
     * The first result is stored as given, and later results are passed to validateAgainst on the
     * stored object rather than replacing it.
     */
    private void mergeResult(PgpResult result) {

        if (this.decryptResult == null) {
            this.decryptResult = result;

        } else {
            this.decryptResult.validateAgainst(result);
        }
    }

    /**
     * Each buffer getter returns text collected by parse, with a newline after every line, or an
     * empty string before parsing.
     */
    public String getPlainText() {
        return textBuffer.toString();
    }

    public String getHtmlText() {
        return htmlBuffer.toString();
    }

    public String getHeaderText() {
        return headerBuffer.toString();
    }

    public String getOtherText() {
        return otherBuffer.toString();
    }

    /**
     * Returns the live collection, not a copy, so callers who change it change this instance's
     * attachment list; before any part is recorded it returns ArrayUtils.EMPTY_LIST.
     */
    public Collection getParts() {

        if (parts == null) {
            return ArrayUtils.EMPTY_LIST;
        }
        return parts;
    }

    /**
     * Inner class: its constructor sets the enclosing mainPart and reads typeStack, and openStream
     * uses the enclosing trackTempFile, mergeResult and lookups, so each entry stays tied to the
     * Settings that created it.
     */
    public class PartInfo {

        Part                part;
        /**
         * Taken from the part's file name, or assigned by the constructor or by parseMessage; it
         * can stay null, which getName reports as empty.
         */
        String              name;
        ContentType         contentType;
        ParsedHeader          info;
        String              charset;
        String              header;
        /**
         * Offsets come from the FileSegment that the raw stream's source points back to.
         */
        long                startOffset;
        long                endOffset;
        boolean             decodeStream;

        private static String[] strings = {
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")) };

        /**
         * Must run during parsing, since the parent type is taken from the top of typeStack, and
         * an empty stack means no parent.
         */
        private PartInfo(Part part, ContentType contentType,
                ParsedHeader info, boolean decodeStream)
                        throws MessagingException {

            this.part = part;
            this.decodeStream = decodeStream;
            this.contentType = contentType;
            this.info = info;
            ContentType parentType = null;
            if (typeStack != null && !typeStack.isEmpty()) {
                parentType = (ContentType) typeStack.peek();
            }
            name = MailUtils.getFileName(this.part);
            // For a part of type strings[3] with no file name: a message becomes the main part
            // named strings[5]; a part inside a parent not matching strings[7], or any part once a
            // main part exists, gets an empty name; otherwise the first one becomes the main part
            // named strings[5].
            if (name == null && part.isMimeType(strings[3])) {
                if (part instanceof MimeMessage) {
                    name = strings[5];
                    mainPart = this;
                } else if (!(parentType == null || parentType
                        .match(strings[7])) ||
                        mainPart != null) {
                    name = "";
                } else {
                    name = strings[5];
    
                    mainPart = this;
                }
            }

            // Strip the suffix from names of decoded files
            if (decodeStream) {
                // For decrypted entries a name ending in strings[8] loses its last four
                // characters.
                if (name.endsWith(strings[8])) {
                    name = name.substring(0, name.length() - 4);
                }
            }

            // Cache the text charset
            if (contentType.match(strings[3])) {
                try {
                    charset = Settings.this.getCharset(this.part);
                } catch (Throwable e) {
                }
            }

            try {
                // Only the first value of header strings[6] is kept, and any exception while
                // reading or trimming it is swallowed.
                String headerValues[] = this.part.getHeader(strings[6]);
                if (headerValues != null && headerValues.length > 0) {
                    header = headerValues[0];
                    if (header.startsWith(""))
                        header = header.substring(1);
                    if (header.endsWith(""))
                        header = header.substring(0, header.length() - 1);
                }
            } catch (Exception e) {
            }
            // The raw stream is cast to FileSegment, so a part whose raw stream is of another
            // class throws a ClassCastException out of the constructor and parseContent; part
            // types other than these two throw a RuntimeException.
            if (part instanceof MimeBodyPart) {
                FileSegment segment = (FileSegment) ((MimeBodyPart) part).getRawInputStream();
                segment = segment.getSource().getSource();
                startOffset = segment.getStartOffset();
                endOffset = segment.getEndOffset();
            } else if (part instanceof MimeMessage) {
                FileSegment segment = (FileSegment) ((MimeMessage) part).getRawInputStream();
                segment = segment.getSource().getSource();
                startOffset = segment.getStartOffset();
                endOffset = segment.getEndOffset();
            } else {
                throw new RuntimeException(strings[4] +
                        part.getClass().getName());
            }
        }


        /**
         * Never returns null, so callers may compare it without a null check.
         */
        public String getName() {
            return TextUtils.nullToEmpty(name);
        }

        public ContentType getContentType() {
            return contentType;
        }

        public ParsedHeader getInfo() {
            return info;
        }

        public String getCharset() {
            return charset;
        }

        public String getHeaderValue() {
            return header;
        }

        public long getStartOffset() {
            return startOffset;
        }

        public long getEndOffset() {
            return endOffset;
        }

        /**
         * When the decoded stream is a BASE64DecoderStream it is replaced by the raw stream
         * wrapped in Base64InputStream; other decoded streams are returned as they are, and a
         * failing getInputStream falls back to the raw stream.
         */
        public InputStream openStream() throws Exception {

            InputStream bufDecoder;
            try {
                bufDecoder = part.getInputStream();
                if (bufDecoder instanceof BASE64DecoderStream) {
                    if (part instanceof MimeBodyPart) {
                        bufDecoder = ((MimeBodyPart) part).getRawInputStream();
                    } else if (part instanceof MimeMessage) {
                        bufDecoder = ((MimeMessage) part).getRawInputStream();
                    }
                    bufDecoder = new Base64InputStream(bufDecoder);
                }
            } catch (Exception e) {
                if (part instanceof MimeBodyPart) {
                    bufDecoder = ((MimeBodyPart) part).getRawInputStream();
                } else if (part instanceof MimeMessage) {
                    bufDecoder = ((MimeMessage) part).getRawInputStream();
                } else {
                    throw new Exception(
                            strings[0] + part.getClass());
                }
            }

            // For decrypted entries the content is decrypted again into a tracked temporary file,
            // the outcome is merged into the outer decryptResult, and a stream over that file is
            // returned, which the caller must close before deleteTempFiles.
            if (decodeStream) {
                FileOutputStream output = null;
                try {
                    File decryptFile = File.createTempFile(strings[1],
                            strings[2]);
                    trackTempFile(decryptFile);
                    output = new FileOutputStream(decryptFile);
                    OutputStream buf = new BufferedOutputStream(output);
                    PgpResult result = PgpUtil.decryptAndVerify(bufDecoder,
                            buf, cipherConfig, processOptions);
                    mergeResult(result);
                    buf.close();
                    output.close();
                    output = null;
                    bufDecoder = new FileInputStream(decryptFile);
                } finally {
                    // Closes the output if decryption failed before it was closed, while the
                    // exception still goes to the caller.
                    IOUtils.closeQuietly(output);
                }
            }
            return bufDecoder;
        }

        /**
         * Turns a literal into a mutable array for decode; an input shorter than two characters
         * has its first character XORed with a fixed value.
         */
        private static char[] toChars(String str) {
            char chars[] = str.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x7c;
            }
            return chars;
        }

        /**
         * Changes every character in place with an XOR value chosen by index modulo 5, so index 7
         * uses the third value; the result is interned, so equal entries share one instance.
         */
        private static String decode(char chars[]) {
            for (int i = 0, cipherLen = chars.length; i < cipherLen; i++) {
                chars[i] ^= switch (i % 5) {
                    case 0:
                        yield 0x1d;
                    case 1:
                        yield 0x7c;
                    case 2:
                        yield 0x76;
                    case 3:
                        yield 0x4c;
                    default:
                        yield 0x7c;
                };
            }

            return new String(chars).intern();
        }
    }

    /**
     * Passed with iv to PatternReplacingInputStream only in the inline encrypted-marker branch.
     */
    private static byte key[] = new byte[] {};
    private static byte iv[] = new byte[] {

    };

    /**
     * Same shape as the inner class version but with its own value for short inputs; used for the
     * outer string table and headerPrefix.
     */
    private static char[] toChars(String str) {
        char chars[] = str.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x68;
        }
        return chars;
    }

    /**
     * Same cycling XOR as in PartInfo with a different set of five values, so the two tables are
     * decoded independently.
     */
    private static String decode(char chars[]) {
        for (int i = 0, cipherLen = chars.length; i < cipherLen; i++) {
            chars[i] ^= switch (i % 5) {
                case 0:
                    yield 0x50;
                case 1:
                    yield 0x58;
                case 2:
                    yield 0x74;
                case 3:
                    yield 0x73;
                default:
                    yield 0x68;
            };
        }

        return new String(chars).intern();
    }
}
