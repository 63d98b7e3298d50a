/*
 * Walks a MIME part tree recursively, sorting each part by its content type: S/MIME signed or
 * enveloped content and PGP/MIME signed or encrypted content are verified or decrypted and then
 * parsed again, multiparts and embedded messages are descended into, and the remaining leaf parts
 * become PartInfo records. After the walk, parseTop moves inline text parts into four text
 * buffers, may pick a root text part, and fills in default signature results. Verification and
 * decryption outcomes go to public fields, and every temporary file is tracked so that cleanup can
 * delete it. A parser instance serves one parse call; after that come the getters, then cleanup.
 */
package com.welrelor.mail;

import com.sun.mail.util.BASE64DecoderStream;
import com.welrelor.mail.crypto.pgp.PgpUtils;
import com.welrelor.mail.crypto.pgp.PublicKeyLookup;
import com.welrelor.mail.crypto.pgp.SecretKeyLookup;
import com.welrelor.mail.crypto.pgp.SignatureVerifyResult;
import com.welrelor.mail.crypto.smime.SMIMEDecryptResult;
import com.welrelor.mail.crypto.smime.SMIMEFullCert;
import com.welrelor.mail.crypto.smime.SMIMEFullCertRetriever;
import com.welrelor.mail.crypto.smime.SMIMEPublicCert;
import com.welrelor.mail.crypto.smime.SMIMESignInfo;
import com.welrelor.mail.crypto.smime.SMIMEVerifyResult;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64;
import com.welrelor.util.Base64FixingStream;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.Log;
import com.welrelor.util.PatternReplaceInputStream;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.StringUtils;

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
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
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

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.mail.smime.util.FileBackedMimeBodyPart;

/**
 * Callers set certRetriever, cryptoParams, cryptoContext and the boolean switches before calling
 * parse, because parseMimePart reads them while it walks the tree. The nested PartInfo class also
 * reads parser state during that walk.
 */
public class SmimeMailParser {

  /**
   * openTextReader prepends this to the Base64 text it returns when no charset can be resolved for
   * a part.
   */
  public final static String encodedPrefix = xorDecode(toXorChars("")); //$NON-NLS-1$

  /**
   * When true, openTextReader passes a null default to resolveCharset, so a part with no charset
   * parameter comes back Base64-encoded instead of decoded as text.
   */
  public boolean ignoreCharset;
  /**
   * Reading stringTable from an instance initializer works because the static block has filled the
   * table before any constructor runs.
   */
  public String defaultCharset             = stringTable[60]; //$NON-NLS-1$;
  /**
   * Both arrays are passed as the pattern arguments of the PatternReplaceInputStream that wraps
   * inline PGP message bytes before decryption.
   */
  private static byte[] keyBytes = new byte[]{};
  private static byte[] ivBytes  = new byte[]{};


  /**
   * firstTextBody and altTextBody receive parts matching stringTable[59], with an HTML-encoded
   * truncation notice. plainTextBody and htmlTextBody receive parts matching stringTable[9].
   * plainTextBody also collects the fallback text from appendPlainText when a part cannot be
   * processed.
   */
  private StringBuffer                  firstTextBody      = new StringBuffer();
  private StringBuffer                  plainTextBody      = new StringBuffer();
  private StringBuffer                  htmlTextBody       = new StringBuffer();
  private StringBuffer                  altTextBody        = new StringBuffer();
  /**
   * Off by default. While it is off, text parts are recorded as ordinary PartInfos and never
   * scanned for armoured PGP content.
   */
  public boolean inlinePgpEnabled = false;
  /**
   * Created lazily on the first record, so it stays null for a message with no leaf parts;
   * getPartInfos maps null to an empty list.
   */
  private List<PartInfo>                partInfos;

  /**
   * Resolves a recipient id to a certificate with its private key. While it is null, enveloped
   * S/MIME parts are only logged and stay in partInfos as attachments.
   */
  public SMIMEFullCertRetriever certRetriever;

  /**
   * When false, verifySignatures only logs, verifyResult stays null, and parseTop then reports the
   * not-signed result.
   */
  public boolean verifySignatures   = true;
  /**
   * Set by verifySignatures, or to a failure result of 2 when building or checking the signed
   * object throws.
   */
  public SMIMEVerifyResult              verifyResult;
  /**
   * Once this is non-null, a later part of type stringTable[51] or stringTable[34] that lacks the
   * stringTable[14] parameter is handled as signed rather than as encrypted.
   */
  public SMIMEDecryptResult             decryptResult;

  /**
   * Collects PGP results through mergeResult. A failure in the detached-signature branch replaces
   * it outright with a result of 2.
   */
  public SignatureVerifyResult          cryptoResult;
  public SecretKeyLookup               cryptoParams;
  public PublicKeyLookup                cryptoContext;
  /**
   * Set after any successful PGP decryption and passed into each PartInfo created later as
   * decryptOnRead; nothing in this class sets it back to false.
   */
  public boolean                        decrypted;

  /**
   * Indicates that the current multipart is an encrypted container.
   */
  private boolean                       inEncryptedWrapper;

  /**
   * Keeps track of all temporary files created via this API so they can be deleted
   * when mail parsing is no longer needed.
   */
  private ArrayList<File>               tempFiles;

  /** Keeps track of the Content-Type headers as the structure of the message is traversed. */
  private Stack<ContentType>            contentTypeStack;

  /**
   * The part chosen as the root text part of the message.
   */
  private PartInfo                      rootPart;


  /**
   * Once an S/MIME branch has run, PartInfo stops reading size and index from the mail file behind
   * the raw stream and uses -1 and the list position instead.
   */
  private boolean smimeProcessed;

  /**
   * Holds the most recent decrypted S/MIME body that SMIMEUtil returned as file-backed, so that
   * cleanup can dispose of it.
   */
  private FileBackedMimeBodyPart        fileBackedPart;

  /**
   * Index of the body part being parsed in the innermost multipart. Nested multiparts overwrite it
   * and do not restore it, and the PartInfo constructor reads it to decide the root part.
   */
  private int partIndex;



  public SmimeMailParser() {
  }

  /**
   * Parses the mime part while collecting information needed to process
   * attachments, events and objects. Please call 'cleanup' after clients
   * have finished processing the results to remove any temporary or extracted files
   * that may remain on disk:
   * <pre>
   *   try {
   *     parser.parse(message); // parse mime message
   *   } finally {
   *     parser.cleanup();
   *   }
   * </pre>
   * @param part    the mime part to parse
   * @throws MessagingException on error
   */
  public void parse(Part part) throws MessagingException {
    // Passing false for embeddedMessage turns on text collection and root-part selection, which
    // embedded messages skip.
    parseTop(part, false);
  }

  /**
   * First builds partInfos by walking the tree, then takes the text of inline parts into the
   * buffers, and last removes the consumed parts so they are not also reported as attachments.
   */
  private void parseTop(Part part, boolean embeddedMessage) throws MessagingException {

    // The stack is created here and never cleared, so a second parse on the same instance throws;
    // each message needs a new parser.
    if (contentTypeStack != null) {
      throw new RuntimeException(stringTable[57]); //$NON-NLS-1$
    }
    contentTypeStack = new Stack<ContentType>();

    parseContent(part);

    // Parts whose text went into a buffer; removeAll drops them at the end. PartInfo does not
    // override equals, so removal is by identity.
    List<PartInfo> correspondingParts = new ArrayList<PartInfo>();

    // Collect the text of the inline text parts
    if ( partInfos != null && !embeddedMessage )
    for (PartInfo testedPart: partInfos) {
      ContentType contentType = testedPart.getContentType();
      ParamHeader headers = testedPart.getHeaders();

      // Only parts whose primary disposition is stringTable[39] are candidates. Parts labelled
      // stringTable[52], such as later parts of a multipart that does not match stringTable[17],
      // stay as attachments.
      if (!(headers.isPrimary(stringTable[39]))) { //$NON-NLS-1$
        continue;

      } else if (contentType.match(stringTable[59])) { //$NON-NLS-1$

        // A stringTable[59] part fills firstTextBody when that buffer is still empty and the part
        // is named stringTable[18], has no name, or no plain text exists yet. Any other
        // stringTable[59] part goes to altTextBody.
        if ( firstTextBody.length() == 0 && (
             testedPart.getFileName().equalsIgnoreCase(stringTable[18]) || //$NON-NLS-1$
             plainTextBody.length() == 0 ||
             testedPart.getFileName().length() == 0
           )) { //$NON-NLS-1$
          // readTextInto returns false only when the text reaches maxTextLength. In that case the
          // truncated text and notice stay in the buffer, but the part is not removed.
          if (readTextInto(testedPart.fileName, firstTextBody, true)) {
            correspondingParts.add(testedPart);
          } else if (testedPart.getFileName().equals(stringTable[18])) { //$NON-NLS-1$
            // text too long, keep it as an attachment
            testedPart.disposition = stringTable[58] + System.currentTimeMillis() + stringTable[38]; //$NON-NLS-1$
          }
        }
        // push into alternate
        else if ( readTextInto(testedPart.fileName, altTextBody, true) ) {
          correspondingParts.add(testedPart);
        }

      } else if (contentType.match(stringTable[9])) { //$NON-NLS-1$
        // The first stringTable[9] part, or any part while plainTextBody is still empty, fills
        // plainTextBody; later ones are appended to htmlTextBody without HTML-encoding the notice.
        if (plainTextBody.length() == 0) {
          if (readTextInto(testedPart.fileName, plainTextBody, false)) {
            correspondingParts.add(testedPart);
          }
        }
        else if (readTextInto(testedPart.fileName, htmlTextBody, false)) {
          correspondingParts.add(testedPart);
        }
      }
    }

    // If we have an alternate text but main firstText is empty, then swap
    if (firstTextBody.length() == 0 && altTextBody.length() > 0 && plainTextBody.length() == 0) {
      StringBuffer itest = firstTextBody;
      firstTextBody = altTextBody;
      altTextBody = itest;
    }

    // Without a plain text body, pick a root part
    if (plainTextBody.length() == 0 && partInfos != null) {
      for (PartInfo testedPart: partInfos) {
        if (testedPart.getContentType().match(stringTable[59]) &&  //$NON-NLS-1$
            testedPart.disposition != null && !testedPart.disposition.startsWith(stringTable[58])) { //$NON-NLS-1$
          // A part that has a decoded file name counts as a named attachment. The search stops
          // there and no root part is chosen.
          String simpleFileName = MailUtils.getDecodedFileName(testedPart.fileName);
          if (simpleFileName != null) {
            break;
          }
          // With firstTextBody empty the part's text is read in. Only if it is too long does the
          // part become rootPart and get renamed stringTable[18].
          if (firstTextBody.length() == 0) {
            if (readTextInto(testedPart.fileName, firstTextBody, true)) {
              correspondingParts.add(testedPart);
            } else {
              rootPart = testedPart;
              testedPart.disposition = stringTable[18]; //$NON-NLS-1$
            }
            break;
          } else {
            // Text already exists, so this part is marked as the root without being read.
            rootPart = testedPart;
            testedPart.disposition = stringTable[18]; //$NON-NLS-1$
            break;
          }
        }
      }
    }

    // remove the parts whose text was taken into the bodies
    if (partInfos != null) partInfos.removeAll(correspondingParts);

    // Callers then see the not-signed constants instead of null when no S/MIME or PGP signature
    // was processed.
    if (verifyResult == null) {
      verifyResult = SMIMEVerifyResult.resultNotSigned;
    }

    if (cryptoResult == null) {
      cryptoResult = SignatureVerifyResult.UNSIGNED_RESULT;
    }

  }

  /**
   * Parses the mime content from the body to retrieve any attachments.
   *
   * @param part    the part
   * @throws MessagingException an exception
   */
  protected void parseContent(Part part) throws MessagingException {
    // Every nested part starts with the default disposition stringTable[39]. Only the multipart
    // loop passes stringTable[52].
    parseMimePart(part, stringTable[39]); //$NON-NLS-1$
  }

  /**
   * Parses a mime body part.
   *
   * @param part    the part to parse
   * @param dispositionType the suggested disposition from the parent multi-part
   * @throws MessagingException on error
   */
  protected void parseMimePart(Part part, String dispositionType) throws MessagingException
  {
    // Each branch that consumes the part itself clears this flag: a signed wrapper, a multipart,
    // an embedded message or decrypted content. The flag also stays true after some failures, so
    // the raw part is then kept as an attachment.
    boolean addContentToPartInfo = true; // whether to add additional contentinfo
    // The content type alone selects which of the branches below runs. Signature detection comes
    // first, so a signed part never reaches the encrypted branch.
    final ContentType contentType = MailUtils.getContentTypeOf(part);

    // See if message Content-ID is listed
    if (dispositionType.equals(stringTable[52])) { //$NON-NLS-1$
      String contentId = null;
      if (part instanceof MimeBodyPart) {
        contentId = ((MimeBodyPart) part).getContentID();
      }
      // always inline Content-Id parts that have a content id
      if (contentId != null)
      {
        dispositionType = stringTable[39]; //$NON-NLS-1$
      }
    }

    // Collect message headers
    final ParamHeader headers = MailUtils.parseMessageId(part, dispositionType);

    //-- SIGNED --------------------------------------------------------
    boolean containsSignature = false;
    boolean containsPGPSignature = false;

    // A stringTable[48] type is classified by its stringTable[37] parameter: stringTable[30] or
    // stringTable[49] select the S/MIME path and stringTable[35] selects the PGP detached path.
    // Any other value leaves both flags false, and the part may then be handled as a multipart
    // below.
    if (contentType.match(stringTable[48])) { //$NON-NLS-1$
      // Should contain 2 parts, one the original and one the signature
      String smimeType = contentType.getParameter(stringTable[37]); //$NON-NLS-1$
      // Clear signed mail
      if (smimeType != null) {
        if (smimeType.equalsIgnoreCase(stringTable[30]) || //$NON-NLS-1$
            smimeType.equalsIgnoreCase(stringTable[49])) { //$NON-NLS-1$
          containsSignature = true;
        }
        else if (smimeType.equalsIgnoreCase(stringTable[35])) { //$NON-NLS-1$
          containsPGPSignature = true;
        }
      }
    }

    else if (contentType.match(stringTable[51]) || //$NON-NLS-1$
    contentType.match(stringTable[34])) { //$NON-NLS-1$
      // S/MIME message
      String smimeType = contentType.getParameter(stringTable[14]); //$NON-NLS-1$
      if (smimeType != null) {
        if (smimeType.equalsIgnoreCase(stringTable[10])) { //$NON-NLS-1$
          containsSignature = true;
        }
      } else {

        final String protocolParam = contentType.getParameter(stringTable[29]); //$NON-NLS-1$
        if (protocolParam != null && protocolParam.toLowerCase().indexOf(stringTable[36]) != -1) { //$NON-NLS-1$
          containsSignature = true;
        }

        if (protocolParam == null) {
          String micAlgParam = headers.getParam(stringTable[40]); //$NON-NLS-1$
          if (micAlgParam != null && micAlgParam.toLowerCase().indexOf(stringTable[36]) != -1) { //$NON-NLS-1$
            containsSignature = true;
          }
        }

        if (decryptResult != null) {
          // already decrypted content is treated as signed
          containsSignature = true;
        }
      }
    }

    // PGP detached signature: the signed body and the signature are each written whole to a
    // tracked temp file, then both files are read back for verification.
    if (containsPGPSignature) {
      FileOutputStream outStream = null;
      FileInputStream inStream1 = null;
      FileInputStream inStream2 = null;
      BodyPart original = null;
      try {
        // A multi-part with 2 parts: 1 message part, 1 sig part

        MimeMultipart signedMultipart = (MimeMultipart)MailUtils.getPartContent(part);

        int parts = signedMultipart.getCount();
        // A count other than two throws before original is set, so the catch records a failed
        // result and the whole part is appended as plain text.
        if (parts != 2) {
          throw new Exception(stringTable[23] + parts + stringTable[27]); //$NON-NLS-1$
        }

        // Get content part

        original = signedMultipart.getBodyPart(0);

        File origFile = File.createTempFile(stringTable[11], stringTable[42]); //$NON-NLS-1$ //$NON-NLS-2$
        trackTempFile(origFile);
        outStream = new FileOutputStream( origFile );
        OutputStream o = new BufferedOutputStream( outStream );
        original.writeTo(o);
        // Closing the buffered stream flushes it into the file before the file is read back.
        // Nulling outStream stops the finally block from closing it again.
        o.close();
        outStream.close();
        outStream = null;

        // Get signature part

        BodyPart sig = signedMultipart.getBodyPart(1);

        File sigFile = File.createTempFile(stringTable[7], stringTable[42]); //$NON-NLS-1$ //$NON-NLS-2$
        trackTempFile(sigFile);
        outStream = new FileOutputStream( sigFile );
        o = new BufferedOutputStream( outStream );
        sig.writeTo(o);
        o.close();
        outStream.close();
        outStream = null;

        inStream1 = new FileInputStream(origFile);
        inStream2 = new FileInputStream(sigFile);

        // verifies signature for the 2 mime body parts represented by input files
        SignatureVerifyResult result = PgpUtils.verifyDetachedWithKeyRing( inStream1, inStream2, cryptoContext );
        mergeResult(result);
      } catch (Throwable t) {
        AbstractLogger.getInstance().logErrorMessageAt(2, stringTable[44], t);
        cryptoResult = new SignatureVerifyResult(2);
      } finally {
        if (outStream != null) {
          try {
            outStream.close();
          } catch (IOException ie) {
            AbstractLogger.getInstance().logErrorAt(2, ie);
          }
        }
        if (inStream1 != null) {
          try {
            inStream1.close();
          } catch (IOException ie) {
            AbstractLogger.getInstance().logErrorAt(2, ie);
          }
        }
        if (inStream2 != null) {
          try {
            inStream2.close();
          } catch (IOException ie) {
            AbstractLogger.getInstance().logErrorAt(2, ie);
          }
        }
      }

      // The first body part is parsed whatever the verification outcome; the signature branch only
      // decides the value of cryptoResult.
      addContentToPartInfo = false;
      if (original != null) {
        parseContent(original);
      }
      else {
        appendPlainText(part);
      }
    }
    else if (containsSignature) {
      BodyPart unsigned = null;

      try {
        // Set before the signed object is built, so every PartInfo created from here on uses
        // list-based indexes.
        smimeProcessed = true;
        addContentToPartInfo = false;
        Object smimeObject = MailUtils.getPartContent(part);
        SMIMESigned smime;
        // For a multipart the first body part is kept as a fallback. If SMIMESigned or getContent
        // throws, that part is still parsed below; in the opaque form the whole part becomes plain
        // text instead.
        if (smimeObject instanceof MimeMultipart) {
          MimeMultipart multi = (MimeMultipart)smimeObject;
          unsigned = multi.getBodyPart(0);
          smime = new SMIMESigned(multi);
        } else
          smime = new SMIMESigned(part);

        unsigned = smime.getContent();
        verifySignatures(smime);
      } catch (Throwable t) {
        AbstractLogger.getInstance().logErrorMessageAt(2, stringTable[45], t);
        // CMSException wraps the real cause, so that cause is logged separately with its own
        // message.
        if (t instanceof CMSException) {
          Exception e = ((CMSException)t).getUnderlyingException();
          AbstractLogger.getInstance().logErrorMessageAt(2, stringTable[22], e);
        }
        verifyResult = new SMIMEVerifyResult(2);
      }

      if (unsigned != null) {
        parseContent(unsigned);
      }
      else {
        appendPlainText(part);
      }
    }

    // Multipart
    else if (contentType.match(stringTable[6])) { //$NON-NLS-1$
      addContentToPartInfo = false;
      String smimeType = contentType.getSubType();
      String pgpType = contentType.getParameter(stringTable[37]); //$NON-NLS-1$
      if (smimeType.equalsIgnoreCase(stringTable[32]) && //$NON-NLS-1$
          pgpType.equalsIgnoreCase(stringTable[21])) { //$NON-NLS-1$
        inEncryptedWrapper = true;
      } else {
        inEncryptedWrapper = false;
      }
      Multipart multipart = (Multipart)MailUtils.getPartContent(part);

      // Pushed so that the PartInfo constructor of each child can peek at its parent's type. The
      // finally block pops it even when a child throws.
      contentTypeStack.push(contentType);

      // In a multipart that does not match stringTable[17], parts after the first get
      // stringTable[52]. Example: three parts give stringTable[39], stringTable[52],
      // stringTable[52]; a stringTable[17] multipart gives stringTable[39] for every part.
      boolean isRelated = !(contentType.match(stringTable[17])); //$NON-NLS-1$
      try {
        int count = multipart.getCount();
        //parse each body of the multipart
        for (int index = 0; index < count; index++) {
          partIndex = index;
          BodyPart bodyPart = multipart.getBodyPart(index);
          parseMimePart(bodyPart, index > 0 && isRelated ? stringTable[52] : stringTable[39]); //$NON-NLS-1$
        }
      }
      catch (Exception ex) {
        Log.logErrorAtLevel(141, ex);
        appendPlainText(part);
      }
      finally {
        contentTypeStack.pop();
      }

    }

    // A embedded Message
    else if (contentType.match(stringTable[53])) { //$NON-NLS-1$
      MimeMessage message = (MimeMessage)MailUtils.getPartContent(part);
      SmimeMailParser parser = new SmimeMailParser();
      parser.parseTop(message, true);
      // Inline parts of the embedded message are relabelled stringTable[52], so this parser's text
      // collection keeps them as attachments. Those named stringTable[18] get a hex timestamp name
      // ending in stringTable[38].
      for (PartInfo info : parser.partInfos) {
        if (info.headers.isPrimary(stringTable[39])) { //$NON-NLS-1$
          info.headers.setPrimary(stringTable[52]); //$NON-NLS-1$
          if (info.getFileName().equals(stringTable[18])) { //$NON-NLS-1$
            info.disposition = Long.toHexString(System.currentTimeMillis()) + stringTable[38]; //$NON-NLS-1$
          }
        }
      }
      if (partInfos == null) {
        partInfos = new ArrayList<PartInfo>();
      }
      partInfos.addAll(parser.partInfos);
      addContentToPartInfo = false;
    }
    //-- ENCRYPTED -----------------------------------------------------
    else if ((part instanceof MimeBodyPart || part instanceof MimeMessage) &&
    (contentType.match(stringTable[51]) ||
    contentType.match(stringTable[34])) &&
    (contentType.getParameter(stringTable[14]) == null ||
    contentType.getParameter(stringTable[14]).equalsIgnoreCase(stringTable[25]))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      // Encrypted mail
      boolean noMatchingRecipient = false;
      if (certRetriever == null) {
        AbstractLogger.getInstance().logMessageAt(140, stringTable[24]); //$NON-NLS-1$
      }
      else {
        try {
          smimeProcessed = true;
          SMIMEEnveloped enveloped;
          if (part instanceof MimeBodyPart) {
            enveloped = new SMIMEEnveloped((MimeBodyPart)part);
          } else
            enveloped = new SMIMEEnveloped((MimeMessage)part);
          // Retrieve the certificates that can be matched
          SMIMEFullCert cert = null;
          RecipientInformation recipient = null;

          // Recipients are tried in order, and the first whose recipient id the retriever resolves
          // is used to decrypt.
          Iterator<?> it = enveloped.getRecipientInfos().getRecipients().iterator();
          while (it.hasNext() && cert == null) {
            RecipientInformation candidate = (RecipientInformation)it.next();
            SMIMEFullCert fullCert = certRetriever.get(candidate.getRID());
            if (fullCert != null) {
              cert = fullCert;
              recipient = candidate;
            }
          }

          // The flag lets the catch record the no-recipient message stringTable[26] instead of the
          // generic failure text.
          if (recipient == null) {
            // no matching certificates
            noMatchingRecipient = true;
            throw new Exception(stringTable[13]); //$NON-NLS-1$
          }

          // Decrypts with the matched certificate's private key through provider stringTable[43]
          // and turns the plaintext into a MimeBodyPart for re-parsing.
          InputStream contentStream = recipient.getContentStream( cert.getPrivateKey(), stringTable[43] ).getContentStream(); //$NON-NLS-1$ //$NON-NLS-2$
          MimeBodyPart content = SMIMEUtil.toMimeBodyPart(contentStream);
          if (content instanceof FileBackedMimeBodyPart) {
            fileBackedPart = (FileBackedMimeBodyPart)content;
          }

          addContentToPartInfo = false;
          decryptResult = new SMIMEDecryptResult();
          decryptResult.setDecryptResult(stringTable[41]); //$NON-NLS-1$
          decryptResult.setDecryptingCertUid(cert.getUniqueID());

          // Parse the body
          parseContent(content);
        } catch (Throwable t) {
          // If decryption fails before addContentToPartInfo is cleared, the encrypted part stays
          // in partInfos as an attachment and the failure text includes the exception message.
          AbstractLogger.getInstance().logErrorMessageAt(140, stringTable[50], t);
          decryptResult = new SMIMEDecryptResult();
          if (noMatchingRecipient) {
            decryptResult.setDecryptResult(stringTable[26]); //$NON-NLS-1$
          } else
            decryptResult.setDecryptResult(stringTable[15] + t.getMessage()); //$NON-NLS-1$
        }
      }
    }

    // Encrypted parts
    //-- PGP ENCRYPTED -------------------------------------------------
    else if (part instanceof MimeBodyPart && inEncryptedWrapper && contentType.match(stringTable[21])) { //$NON-NLS-1$
      addContentToPartInfo = false;
    }
    else if (part instanceof MimeBodyPart && inEncryptedWrapper && contentType.match(stringTable[20])) { //$NON-NLS-1$
      FileOutputStream outStream = null;
      FileInputStream inStream = null;

      try {

        // store the part in a file
        File f = File.createTempFile(stringTable[28], stringTable[42]); //$NON-NLS-1$ //$NON-NLS-2$
        trackTempFile(f);

        outStream = new FileOutputStream( f );
        OutputStream o = new BufferedOutputStream( outStream );

        part.writeTo( o );
        o.close();
        outStream.close();
        outStream = null;
        inStream = new FileInputStream(f);
        InputStream inPlainStream;
        InputStream in = new BufferedInputStream( inStream );
        File of;
        // Get the encrypted part
        {
          inPlainStream = in;
        }

        of = File.createTempFile(stringTable[47], stringTable[42]); //$NON-NLS-1$ //$NON-NLS-2$
        trackTempFile(of);
        outStream = new FileOutputStream( of );
        OutputStream plainOut = new BufferedOutputStream( outStream );

        // decrypt the bytes
        SignatureVerifyResult result = PgpUtils.decryptAndVerify( inPlainStream, plainOut, cryptoParams, cryptoContext );
        mergeResult(result);

        // The plaintext stream is closed before it is read back, so that all decrypted bytes reach
        // the file.
        in.close();
        inStream.close();
        inStream = null;
        plainOut.close();
        outStream.close();
        outStream = null;

        inStream = new FileInputStream(of);

        in = new BufferedInputStream( inStream );

        // process the output as a new mime part
        MimeBodyPart bodyPart = new MimeBodyPart(in);
        parseContent(bodyPart);

        in.close();
        inStream.close();
        inStream = null;
        decrypted = true;
        addContentToPartInfo = false;
      } catch (Throwable t) {
        // Errors are only logged. If the failure came before addContentToPartInfo was cleared, the
        // encrypted part is recorded as an attachment.
        AbstractLogger.getInstance().logErrorMessageAt(2, stringTable[8], t);
      } finally {
        if (outStream != null) {
          try {
            outStream.close();
          } catch (IOException ie) {
            AbstractLogger.getInstance().logErrorAt(2, ie);
          }
        }
        if (inStream != null) {
          try {
            inStream.close();
          } catch (IOException ie) {
            AbstractLogger.getInstance().logErrorAt(2, ie);
          }
        }
      }
    }

    // inline PGP
    else if ( contentType.match(stringTable[9]) && !headers.isPrimary(stringTable[52]) && inlinePgpEnabled ) { //$NON-NLS-1$
      FileOutputStream aos = null;
      FileInputStream ais = null;

      try {
        BufferedReader reader = openTextReader(part);
        boolean pgpMessage = false;
        boolean pgpSignature = false;

        // The first line read decides the case: a stringTable[16] prefix means an armoured message
        // and a stringTable[19] prefix means clear-signed text. With neither, the part falls
        // through and is recorded normally.
        String line = reader.readLine();
        // test for an armoured pgp message.
        for (int i = 0; i < 5 && line != null && !pgpMessage && !pgpSignature; i++) {
          pgpMessage = line != null && line.startsWith(stringTable[16]); //$NON-NLS-1$
          pgpSignature = line != null && line.startsWith(stringTable[19]); //$NON-NLS-1$
        }

        // The whole part is written out and passed through PatternReplaceInputStream, then
        // decrypted into a second temp file and re-parsed, as in the PGP/MIME branch.
        if ( pgpMessage ) {

          // store the part in a file
          File f = File.createTempFile(stringTable[28], stringTable[42]); //$NON-NLS-1$ //$NON-NLS-2$
          trackTempFile(f);

          aos = new FileOutputStream( f );
          OutputStream o = new BufferedOutputStream( aos );

          part.writeTo( o );
          o.close();
          aos.close();
          aos = null;

          ais = new FileInputStream(f);

          InputStream plainIn;
          InputStream in = new BufferedInputStream( ais );

          in = new PatternReplaceInputStream(in, keyBytes, ivBytes);
          plainIn = in;

          // Write the decrypted contents to a new file
          f = File.createTempFile(stringTable[47], stringTable[42]); //$NON-NLS-1$ //$NON-NLS-2$
          trackTempFile(f);

          aos = new FileOutputStream( f );
          OutputStream plainOut = new BufferedOutputStream( aos );

          // decrypt the bytes
          SignatureVerifyResult result = PgpUtils.decryptAndVerify( plainIn, plainOut, cryptoParams, cryptoContext );
          mergeResult(result);

          plainIn.close();
          ais.close();
          ais = null;
          plainOut.close();
          aos.close();
          aos = null;

          ais = new FileInputStream(f);
          in = new BufferedInputStream( ais );

          // process the output as a new mime part
          MimeBodyPart bodyPart = new MimeBodyPart(in);

          parseContent(bodyPart);

          in.close();
          ais.close();
          ais = null;
          decrypted = true;
          addContentToPartInfo = false;
        } else if ( pgpSignature ) {
          ByteArrayOutputStream buf = new ByteArrayOutputStream();

          while ( line != null && line.trim().length() > 0 )
            line = reader.readLine();

          // Text that ends before the blank line or before either marker raises an exception. The
          // catch below then appends the part's text to plainTextBody.
          if ( line == null )
            throw new Exception(stringTable[12]); //$NON-NLS-1$

          line = reader.readLine();
          if ( line == null )
            throw new Exception(stringTable[33]); //$NON-NLS-1$
          final String charset = resolveCharset(part, defaultCharset);
          boolean finished = line.startsWith(stringTable[46]); //$NON-NLS-1$
          while ( !finished ) {
            buf.write( line.getBytes(charset) );
            line = reader.readLine();
            if ( line == null )
              throw new Exception(stringTable[33]); //$NON-NLS-1$
            finished = line.startsWith(stringTable[46]); //$NON-NLS-1$
            if ( !finished ) {
              buf.write('\r');
              buf.write('\n');
            }
          }

          byte[] message = buf.toByteArray();

          buf.reset();
          // The signature block starts at the stringTable[46] line and ends at the line starting
          // with stringTable[5], and a line holding a single space becomes empty. Lines S, x,
          // space, E give S CRLF x CRLF CRLF E, with no CRLF after E.
          finished = line.startsWith(stringTable[5]); //$NON-NLS-1$

          while ( !finished ) {
            buf.write( line.getBytes(charset) );
            line = reader.readLine();
            if ( line == null )
              throw new Exception(stringTable[33]); //$NON-NLS-1$
            if ( line.equals(" ") ) //$NON-NLS-1$
              line = ""; //$NON-NLS-1$
            finished = line.startsWith(stringTable[5]); //$NON-NLS-1$
            buf.write('\r');
            buf.write('\n');
          }

          buf.write( line.getBytes(charset) );

          byte[] signature = buf.toByteArray();

          ByteArrayInputStream messageInput = new ByteArrayInputStream( message );
          ByteArrayInputStream signatureInput = new ByteArrayInputStream( signature );

          SignatureVerifyResult result = PgpUtils.verifyDetachedWithKeyRing( messageInput, signatureInput, cryptoContext );
          mergeResult(result);
          addContentToPartInfo = false;

        }
        // else add text as normal
      }
      catch (Throwable ex) {
        // The part's text is appended to plainTextBody. When the failure came before
        // addContentToPartInfo was cleared, the part is also recorded as a PartInfo.
        AbstractLogger.getInstance().logErrorMessageAt(2, stringTable[31], ex);
        appendPlainText(part);
      }
      finally {
        if (aos != null) {
          try {
            aos.close();
          } catch (IOException ie) {
            AbstractLogger.getInstance().logErrorAt(2, ie);
          }
        }
        if (ais != null) {
          try {
            ais.close();
          } catch (IOException ie) {
            AbstractLogger.getInstance().logErrorAt(2, ie);
          }
        }
      }
    }

    // Only parts that no branch consumed get here. Each record takes the current decrypted flag,
    // so parts after any PGP decryption are marked decryptOnRead.
    if (addContentToPartInfo) {
      //-- ATTACHMENT -----------------------------------------------------------
      if (partInfos == null) {
        partInfos = new ArrayList<PartInfo>();
      }
      partInfos.add(new PartInfo(part, contentType, headers, decrypted));
    }
  }

  private boolean appendPlainText(Part part)
  throws MessagingException
  {
    // Unlike the body-collection calls, this does not HTML-encode the notice, and callers ignore
    // the truncation result.
    return readTextInto(part, plainTextBody, false);
  }

  /**
   * Counts characters per line, excluding line breaks, and stops once the running total reaches
   * maxTextLength. With the limit of 64000 and 1000-character lines, 63 lines are appended; the
   * 64th brings the total to 64000, so the notice is added and false is returned.
   */
  private boolean readTextInto(Part part, StringBuffer buf, boolean htmlEncode)
  throws MessagingException
  {
    boolean result = true;

    try {
      BufferedReader reader = openTextReader(part);
      String line;
      int totalLength = 0;
      while ( ( line = reader.readLine() ) != null ) {
        totalLength += line.length();

        //once limit is reached we just display a message and not print any more text to the text body
        if (totalLength >= maxTextLength) {
          if (htmlEncode) buf.append(stringTable[0]); //$NON-NLS-1$
          buf.append(stringTable[1]); //$NON-NLS-1$
          result = false;
          break;
        }

        buf.append(line);
        buf.append('\n');
      }
      reader.close();
      return result;
    } catch ( IOException ex ) {
      // Read errors surface as MessagingException carrying only the IOException's text.
      throw new MessagingException(ex.toString());
    }
  }

  /**
   * Prefers the transfer-decoded stream and falls back to the raw stream when decoding fails.
   * Parts that are neither MimeBodyPart nor MimeMessage cannot fall back and throw.
   */
  public BufferedReader openTextReader(Part part)
  throws MessagingException
  {
    InputStream in = null;
    try {
      in = part.getInputStream();
    } catch (Exception ex) {
      if (part instanceof MimeBodyPart)
        in = ((MimeBodyPart)part).getRawInputStream();
      else if (part instanceof MimeMessage)
        in = ((MimeMessage)part).getRawInputStream();
      else
        throw new MessagingException(stringTable[54]); //$NON-NLS-1$
    }

    try {
      final Reader r;
      String charset = resolveCharset(part, ignoreCharset ? null : defaultCharset);

      // With no charset the whole content is read into memory and returned as encodedPrefix
      // followed by its Base64 form, so callers get text instead of raw bytes.
      if (charset == null) {
        // base64 encode stream and return.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamCopier.getInstance().copyBuffered(in, out);
        in.close();
        out.close();
        return new BufferedReader(new StringReader(encodedPrefix + Base64.encode(out.toByteArray())));
      }
      InputStreamReader ir = null;
      try {
        ir = new InputStreamReader(in, charset);
      } catch (UnsupportedEncodingException ex) {
        // ignore if not supported, handle in next block
      } catch (IllegalArgumentException iae) {
        // ignore if not in list of standard charsets
      }
      // A charset name that Java rejects falls back to stringTable[55], mapped through
      // MimeUtility.javaCharset.
      if (ir == null) {
        charset = stringTable[55]; //$NON-NLS-1$
        charset = MimeUtility.javaCharset(charset);
        ir = new InputStreamReader(in, charset);
      }
      r = ir;
      return new BufferedReader(r);
    } catch ( IOException ex ) {
      ex.printStackTrace();
      throw new MessagingException( ex.toString() );
    }
  }

  /**
   * Utility method to get the charset of the Mail Mime Message.
   *
   * @return The Mail Mime Message's charset.
   */
  public String getCharset(Part part) throws MessagingException {
    // Unlike openTextReader, this always uses defaultCharset as the fallback and ignores
    // ignoreCharset.
    return resolveCharset(part, defaultCharset);
  }

  /**
   * Static method to return the defined charset or if not found resolves a value to return
   * for the assumed default.
   *
   * @return char set to use
   */
  public static String resolveCharset(Part part, String defaultCharset) throws MessagingException {
    String charset = null;
    // the body part charsets are based on the one set in the Content-Type, each mail
    // part has its own Content-Type, so that's where we'll check this charset
    final ContentType contentType = MailUtils.getContentTypeOf(part);
    String charsetParam = contentType.getParameter(stringTable[3]); //$NON-NLS-1$
    if (charsetParam != null) {
      // substitute one charset name for another
      if (charsetParam.equalsIgnoreCase(stringTable[2])) { //$NON-NLS-1$
        charsetParam = stringTable[4]; //$NON-NLS-1$
      }
      return MimeUtility.javaCharset(charsetParam);
    } else if (defaultCharset == null) {
      return null;
    }

    charset = MimeUtility.javaCharset(defaultCharset);
    return charset;
  }


  public static String extractText(Message message)
  throws MessagingException
  {
    // MailUtils.describePart fills the buffer, starting with an empty prefix and a true flag.
    StringBuffer buf = new StringBuffer(1024);
    MailUtils.describePart(message, buf, "", true); //$NON-NLS-1$
    return buf.toString();
  }


  /**
   * Verifies all signatures of the S/MIME signed content.
   */
  private void verifySignatures(SMIMESigned smime)
  throws Exception
  {
    if (verifySignatures) {
      boolean resultVerified = true;
      CertStore certsAndCrls = smime.getCertificatesAndCRLs(stringTable[63], stringTable[43]); //$NON-NLS-1$ //$NON-NLS-2$
      // A null selector returns every certificate in the store. collectIssuerChain removes matched
      // issuers from this shared collection, so an issuer used in one signer's chain is not found
      // for a later signer.
      Collection x509Certs = certsAndCrls.getCertificates(null);
      SignerInformationStore signers = smime.getSignerInfos();
      Iterator<SignerInformation> iterator = signers.getSigners().iterator();
      List<SMIMESignInfo> signInfos = new ArrayList<SMIMESignInfo>();
      while (iterator.hasNext())
      {
        SignerInformation signer = iterator.next();

        Collection<?> certCollection = certsAndCrls.getCertificates(signer.getSID());

        // The first certificate matching the signer id is used. If none matches, next() throws,
        // and parseMimePart turns that into a verifyResult of 2.
        X509Certificate certFromSignedData = (X509Certificate)certCollection.iterator().next();


        SMIMESignInfo signInfo = new SMIMESignInfo();

        List<X509Certificate> certChain = new ArrayList<X509Certificate>();
        certChain.add(certFromSignedData);

        collectIssuerChain(x509Certs, certFromSignedData, certChain);

        signInfo.signingCertificate = new SMIMEPublicCert(certChain);

        boolean verifyResult = false;

        //validity does not seem to be set after, so must be tested separately
        boolean isValid = true;
        // Verifying with the certificate also checks its dates. If the certificate is expired or
        // not yet valid, the signature is checked again with the bare public key, so the data
        // result is still known; other errors leave isValid true and dataVerified false.
        try {
          verifyResult = signer.verify(certFromSignedData, stringTable[43]); //$NON-NLS-1$
        } catch (CertificateExpiredException e) {
          Log.logMessageAndError(140, stringTable[61], e); //$NON-NLS-1$
          isValid = false;
        } catch (CertificateNotYetValidException e) {
          Log.logMessageAndError(140, stringTable[61], e); //$NON-NLS-1$
          isValid = false;
        } catch (Throwable e) {
          Log.logMessageAndError(140, stringTable[61], e); //$NON-NLS-1$
        }

        if (!isValid) {
          // if the certificate was not valid, we would like to proceed with validating the signature

          try {
            verifyResult = signer.verify(certFromSignedData.getPublicKey(), stringTable[43]); //$NON-NLS-1$
          } catch (Throwable e) {
            Log.logMessageAndError(140, stringTable[61], e); //$NON-NLS-1$
          }
        }

        signInfo.dataVerified = verifyResult;
        signInfo.certificateValid = isValid;

        if (resultVerified && (!signInfo.dataVerified || !signInfo.certificateValid)) {
          resultVerified = false;
        }

        signInfos.add(signInfo);

      }

      if (resultVerified) {
        verifyResult = new SMIMEVerifyResult(1);
      }
      else {
        verifyResult = new SMIMEVerifyResult(2);
      }
      verifyResult.signInfos = signInfos;
    } else {
      Log.logLevel(141, stringTable[62]); //$NON-NLS-1$
    }
  }

  /**
   * True only when both arrays are non-null, of equal length and equal at each index; two empty
   * arrays give true.
   */
  boolean flagsMatch(boolean[] flags1, boolean[] flags2) {
    if (flags1 != null && flags2 != null && flags1.length == flags2.length) {
      for (int i = 0; i < flags1.length; i++) {
        boolean f1 = flags1[i];
        boolean f2 = flags2[i];
        if (!f1 == f2) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Recursively collects the issuer chain, keyed on the issuer name.
   * @param leaf    the certificate to find the issuer for
   * @param chain   the chain currently collected
   */
  private void collectIssuerChain(Collection<X509Certificate> allCerts, X509Certificate leaf, List<X509Certificate> chain) {
    // Find the issuer
    Principal issuer = leaf.getIssuerDN();
    Principal subject = leaf.getSubjectDN();

    // Not a root certificate
    if (issuer != null && (subject == null || !subject.equals(issuer))) {
      boolean found = false;
      // The loop tests found before hasNext, so the iterator is never advanced after the removal.
      // Removing each match means a certificate is used at most once, which ends the recursion
      // even for issuers that name each other.
      for (Iterator<X509Certificate> it = allCerts.iterator(); !found && it.hasNext();) {
        X509Certificate cert = it.next();
        Principal testSubject = cert.getSubjectDN();
        if ( testSubject != null && testSubject.equals(issuer) ) {
          chain.add(cert);
          allCerts.remove(cert);
          // Recurse call to find further up the chain
          collectIssuerChain(allCerts, cert, chain);
          found = true;
        }
      }
    }
  }


  /**
   * Removes any temporary files that may have been extracted during
   * mail processing. You must call this method when mail parsing is
   * complete.
   */
  public void cleanup()
  {
    if (tempFiles != null)
    {
      for (File file : tempFiles)
      {
        if (file.exists() && !file.delete()) {
          AbstractLogger.getInstance().logMessageAt(2,  stringTable[56] + file.getAbsolutePath()); //$NON-NLS-1$
        }
      }
      tempFiles.clear();
    }

    if (fileBackedPart != null)
    {
      try
      {
        fileBackedPart.dispose();
      }
      catch (IOException ioe)
      {
        Log.logErrorAtLevel(0, ioe);
      }
    }
  }

  /**
   * Stores a reference to a temporary file.
   * @param newFile the new temporary file.
   */
  private void trackTempFile(File newFile)
  {
    if (tempFiles == null)
    {
      tempFiles = new ArrayList<File>();
    }
    tempFiles.add(newFile);
  }

  /**
   * Merge the results from this sub part into the main result. The first
   * result will become the main, then all others will be joined to this.
   * @param newResult the new result which will be merged with the overall result.
   */
  private void mergeResult(SignatureVerifyResult newResult)
  {
    if (cryptoResult == null) {
      cryptoResult = newResult;
    } else {
      cryptoResult.merge(newResult);
    }
  }

  /**
   * The buffers only hold content after parse. Before that they return empty strings.
   */
  public String getBodyText() {
    return plainTextBody.toString();
  }
  public String getHtmlText() {
    return htmlTextBody.toString();
  }
  public String getFirstText() {
    return firstTextBody.toString();
  }
  public String getAltText() {
    return altTextBody.toString();
  }

  /**
   * Returns the parser's own list, so changes made by the caller affect it.
   */
  public List<PartInfo> getPartInfos() {
    if (partInfos == null) return CollectionUtils.EMPTY_LIST;
    else              return partInfos;
  }

  /**
   * An inner class, because its constructor reads the parser's type stack, rootPart, partIndex,
   * partInfos and smimeProcessed, and openStream uses its PGP keys and temp-file list. The field
   * fileName holds the Part itself, disposition holds the display name, and content holds the
   * charset name.
   */
  public class PartInfo {
    Part fileName;
    String disposition;
    ContentType contentType;
    ParamHeader headers;
    String content;
    String contentId;
    long size;
    long index;

    boolean decryptOnRead;

    private PartInfo(Part fileName,ContentType contentType, ParamHeader headers, boolean decryptOnRead) throws MessagingException
    {
      this.fileName = fileName;
      this.decryptOnRead = decryptOnRead;
      this.contentType = contentType;
      this.headers = headers;

      ContentType parentContentType = null;
      if (contentTypeStack != null && !contentTypeStack.isEmpty()) {
        parentContentType = contentTypeStack.peek();
      }

      // Parts with a decoded file name keep it. Only unnamed parts of type partInfoStrings[12] are
      // considered for the root role below.
      disposition = MailUtils.getDecodedFileName(this.fileName);
      if ( disposition == null && fileName.isMimeType(partInfoStrings[12])) //$NON-NLS-1$
      {
        // A whole message part becomes the root outright and replaces any root chosen before.
        if (fileName instanceof MimeMessage) {
          disposition = partInfoStrings[6]; //$NON-NLS-1$
          rootPart = this;
        } else {

          // Compares the current child index with the number of parts recorded so far. Example:
          // with two parts already recorded and partIndex 2, this is true.
          boolean isLast = partIndex == partInfos.size();

          // only a part without parent, or the last part of a matching parent,
          // becomes the root part unless one is already created.
          if ((parentContentType == null || (parentContentType.match(partInfoStrings[8]) && isLast)) && rootPart == null) //$NON-NLS-1$
          {
            disposition = partInfoStrings[6]; //$NON-NLS-1$
            rootPart = this;
          } else {
            disposition = ""; //$NON-NLS-1$
          }
        }
      }

      if ( decryptOnRead ) {
        if ( disposition.endsWith(partInfoStrings[3]) ) //$NON-NLS-1$
          disposition = disposition.substring( disposition.length() - 4 );
      }

      // Only parts of types partInfoStrings[12] and partInfoStrings[11] get a charset; any failure
      // leaves content null.
      if (contentType.match(partInfoStrings[12]) || //$NON-NLS-1$
          contentType.match(partInfoStrings[11])) { //$NON-NLS-1$
        try {
          content = getCharset(this.fileName);
        } catch (Throwable t) {
          // Ignored.
        }
      }

      try {
        String[] values = this.fileName.getHeader(partInfoStrings[5]); //$NON-NLS-1$
        if ( values != null && values.length > 0 ) {
          contentId = values[0];
          if ( contentId.startsWith("") ) //$NON-NLS-1$
            contentId = contentId.substring( 1 );
          if ( contentId.endsWith("") ) //$NON-NLS-1$
            contentId = contentId.substring( 0, contentId.length() - 1 );
        }
      } catch ( Exception ex ) {
        // ignore
      }

      // Only MimeBodyPart and MimeMessage are supported. Any other part type makes the constructor
      // throw, which aborts parsing.
      InputStream stream;
      if (fileName instanceof MimeBodyPart) {
        stream = ((MimeBodyPart)fileName).getRawInputStream();
      } else
      if (fileName instanceof MimeMessage) {
        stream = ((MimeMessage)fileName).getRawInputStream();
      } else
        throw new RuntimeException(partInfoStrings[9] + fileName.getClass().getName()); //$NON-NLS-1$

      // After S/MIME processing, parts come from rebuilt content, so size is -1 and index is the
      // position in partInfos. Otherwise the raw stream must be a MailFile, whose source chain
      // supplies size and index.
      if ( smimeProcessed ) {
        size = -1;
        index = (partInfos == null) ? 0 : partInfos.size();
      } else {
        MailFile mailFile = ((MailFile)stream).getSource().getSource();
        size = mailFile.getSize();
        index = mailFile.getIndex();

        Log.logLevel ( 141, partInfoStrings[7] + disposition + partInfoStrings[10] + size + partInfoStrings[4] + index ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }

    public String getFileName() {
      return StringUtils.nullToEmpty(disposition);
    }

    public ContentType getContentType() {
      return contentType;
    }

    public ParamHeader getHeaders() {
      return headers;
    }

    public String getContent() {
      return content;
    }

    public String getContentId() {
      return contentId;
    }

    public long getSize() {
      return size;
    }

    public long getIndex() {
      return index;
    }

    /**
     * If JavaMail decodes with BASE64DecoderStream, the raw stream wrapped in Base64FixingStream
     * is used instead. Any error also falls back to the raw stream.
     */
    public InputStream openStream() throws Exception
    {
      InputStream stream;
      try {
        stream = fileName.getInputStream();
        if (stream instanceof BASE64DecoderStream) {
          if (fileName instanceof MimeBodyPart) {
            stream = ((MimeBodyPart)fileName).getRawInputStream();
          } else
          if (fileName instanceof MimeMessage) {
            stream = ((MimeMessage)fileName).getRawInputStream();
          }
          stream = new Base64FixingStream(stream);
        }
      } catch (Exception ex) {
        if (fileName instanceof MimeBodyPart)
          stream = ((MimeBodyPart)fileName).getRawInputStream();
        else if (fileName instanceof MimeMessage)
          stream = ((MimeMessage)fileName).getRawInputStream();
        else
          throw new Exception(partInfoStrings[0] + fileName.getClass()); //$NON-NLS-1$
      }

      // For parts recorded after a PGP decryption, the content is decrypted into a tracked temp
      // file, the result is merged into the parser's cryptoResult, and a stream on that file is
      // returned; cleanup deletes the file.
      if (decryptOnRead) {
        OutputStream encryptedOut = null;
        try {
          File f = File.createTempFile(partInfoStrings[1], partInfoStrings[2]); //$NON-NLS-1$ //$NON-NLS-2$
          trackTempFile(f);
          encryptedOut = new FileOutputStream( f );
          OutputStream o = new BufferedOutputStream( encryptedOut );

          SignatureVerifyResult result = PgpUtils.decryptAndVerify(stream, o, cryptoParams, cryptoContext);
          mergeResult(result);

          o.close();
          encryptedOut.close();
          encryptedOut = null;
          return new FileInputStream( f );
        } finally {
          StreamUtils.closeQuietly(encryptedOut);
        }
      } else
        return stream;
    }
  }


  /**
   * Arrays shorter than two characters have their first character XORed with 0x39 before xorDecode
   * runs.
   */
  private static char[] toXorChars(String inputString) {
    char[] inputBits = inputString.toCharArray();
    // strings shorter than two characters get an extra mask
    if (inputBits.length < 2) inputBits[0] ^= 0x39;
    return inputBits;
  }

  /**
   * Each character is XORed with the mask chosen by its position modulo 5; index 7, for example,
   * uses the case-2 mask 0x63. Interning makes equal results share one instance.
   */
  private static String xorDecode(char[] inputBits) {
    int size = inputBits.length;
    for(int bit = 0 ; bit < size ; bit++) {
      int mask=0x39;
      switch(bit % 5) {
      case 0: mask=0x7D; break;
      case 1: mask=0x76; break;
      case 2: mask=0x63; break;
      case 3: mask=0x60; break;
      case 4: mask=0x39; break;
      }
      inputBits[bit] ^= mask;
    }
    return new String(inputBits).intern();
  }

  /**
   * Same scheme as toXorChars, but with 0x10 as the extra mask for short input.
   */
  private static char[] toPartInfoXorChars(String inputString) {
    char[] inputBits = inputString.toCharArray();
    // strings shorter than two characters get an extra mask
    if (inputBits.length < 2) inputBits[0] ^= 0x10;
    return inputBits;
  }

  /**
   * The same position-modulo-5 XOR as xorDecode, with its own masks; index 6, for example, uses
   * the case-1 mask 0x33.
   */
  private static String partInfoXorDecode(char[] inputBits) {
    int size = inputBits.length;
    for(int bit = 0 ; bit < size ; bit++) {
      int mask=0x10;
      switch(bit % 5) {
      case 0: mask=0x59; break;
      case 1: mask=0x33; break;
      case 2: mask=0x59; break;
      case 3: mask=0x63; break;
      case 4: mask=0x10; break;
      }
      inputBits[bit] ^= mask;
    }
    return new String(inputBits).intern();
  }

  /**
   * Static and public, so a change affects every parser. It counts line characters, excluding line
   * breaks, in readTextInto.
   */
  public static int maxTextLength = 64000;

  /**
   * Filled at class load and used only by PartInfo, by index.
   */
  private static String[] partInfoStrings = {
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars("")),
    partInfoXorDecode(toPartInfoXorChars(""))
  };

  /**
   * Sixty-four constants, indexed throughout the parser for content types, parameter names, log
   * messages and file-name parts. The static block fills them before any instance field or method
   * reads them.
   */
  private static String[] stringTable = new String[64];
  static {
    stringTable [0] = xorDecode(toXorChars(""));
    stringTable [1] = xorDecode(toXorChars(""));
    stringTable [2] = xorDecode(toXorChars(""));
    stringTable [3] = xorDecode(toXorChars(""));
    stringTable [4] = xorDecode(toXorChars(""));
    stringTable [5] = xorDecode(toXorChars(""));
    stringTable [6] = xorDecode(toXorChars(""));
    stringTable [7] = xorDecode(toXorChars(""));
    stringTable [8] = xorDecode(toXorChars(""));
    stringTable [9] = xorDecode(toXorChars(""));
    stringTable [10] = xorDecode(toXorChars(""));
    stringTable [11] = xorDecode(toXorChars(""));
    stringTable [12] = xorDecode(toXorChars(""));
    stringTable [13] = xorDecode(toXorChars(""));
    stringTable [14] = xorDecode(toXorChars(""));
    stringTable [15] = xorDecode(toXorChars(""));
    stringTable [16] = xorDecode(toXorChars(""));
    stringTable [17] = xorDecode(toXorChars(""));
    stringTable [18] = xorDecode(toXorChars(""));
    stringTable [19] = xorDecode(toXorChars(""));
    stringTable [20] = xorDecode(toXorChars(""));
    stringTable [21] = xorDecode(toXorChars(""));
    stringTable [22] = xorDecode(toXorChars(""));
    stringTable [23] = xorDecode(toXorChars(""));
    stringTable [24] = xorDecode(toXorChars(""));
    stringTable [25] = xorDecode(toXorChars(""));
    stringTable [26] = xorDecode(toXorChars(""));
    stringTable [27] = xorDecode(toXorChars(""));
    stringTable [28] = xorDecode(toXorChars(""));
    stringTable [29] = xorDecode(toXorChars(""));
    stringTable [30] = xorDecode(toXorChars(""));
    stringTable [31] = xorDecode(toXorChars(""));
    stringTable [32] = xorDecode(toXorChars(""));
    stringTable [33] = xorDecode(toXorChars(""));
    stringTable [34] = xorDecode(toXorChars(""));
    stringTable [35] = xorDecode(toXorChars(""));
    stringTable [36] = xorDecode(toXorChars(""));
    stringTable [37] = xorDecode(toXorChars(""));
    stringTable [38] = xorDecode(toXorChars(""));
    stringTable [39] = xorDecode(toXorChars(""));
    stringTable [40] = xorDecode(toXorChars(""));
    stringTable [41] = xorDecode(toXorChars(""));
    stringTable [42] = xorDecode(toXorChars(""));
    stringTable [43] = xorDecode(toXorChars(""));
    stringTable [44] = xorDecode(toXorChars(""));
    stringTable [45] = xorDecode(toXorChars(""));
    stringTable [46] = xorDecode(toXorChars(""));
    stringTable [47] = xorDecode(toXorChars(""));
    stringTable [48] = xorDecode(toXorChars(""));
    stringTable [49] = xorDecode(toXorChars(""));
    stringTable [50] = xorDecode(toXorChars(""));
    stringTable [51] = xorDecode(toXorChars(""));
    stringTable [52] = xorDecode(toXorChars(""));
    stringTable [53] = xorDecode(toXorChars(""));
    stringTable [54] = xorDecode(toXorChars(""));
    stringTable [55] = xorDecode(toXorChars(""));
    stringTable [56] = xorDecode(toXorChars(""));
    stringTable [57] = xorDecode(toXorChars(""));
    stringTable [58] = xorDecode(toXorChars(""));
    stringTable [59] = xorDecode(toXorChars(""));
    stringTable [60] = xorDecode(toXorChars(""));
    stringTable [61] = xorDecode(toXorChars(""));
    stringTable [62] = xorDecode(toXorChars(""));
    stringTable [63] = xorDecode(toXorChars(""));
  }

}
