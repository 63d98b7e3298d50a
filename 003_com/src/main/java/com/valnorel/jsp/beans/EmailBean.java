/*
 * Turns one mail record into named page values. setSourceBean stores the record, picks a status
 * icon and builds action links through one SessionUrlEncoder that it reuses for every link. It
 * also adds S/MIME decryption and signature details when the record has them. getLinkgetraw and
 * getDirectLinks read the stored record, so setSourceBean has to run first, and getLinkgetraw
 * swaps in a new encoder. Every map key and literal value comes from the static strings table,
 * which the two private helpers build when the class loads.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.embed.EmbeddedLinkCodec;
import com.welrelor.freedom.service.FullCertService;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.mail.crypto.smime.SMIMESignInfo;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.PropertyDecorated;

import java.util.Collection;

/**
* Represents a single email
*/
public class EmailBean extends DynamicBean implements PropertyDecorated {

    /**
     * Record given to setSourceBean; it is null until then, and getPropertyDecoratedObject and
     * both link getters read it.
     */
    private MailDatum mailDatum;
    /**
     * Created fresh by setSourceBean and by getLinkgetraw; within setSourceBean each build call
     * follows every addParam call made on it so far, including the message id.
     */
    private SessionUrlEncoder reqparams;



    /**
     * Hands the wrapped MailDatum to PropertyDecorated callers, or null before setSourceBean has
     * run.
     */
    public Object getPropertyDecoratedObject () {
        return this.mailDatum;
    }

    private static final String DISPLAY_ICON_REPLIED_TO = decodeString(toScrambledChars("".toCharArray()));
    private static final String DISPLAY_ICON_FORWARDED = decodeString(toScrambledChars("".toCharArray()));
    private static final String DISPLAY_ICON_READ = decodeString(toScrambledChars("".toCharArray()));
    private static final String DISPLAY_ICON_UNREAD =decodeString(toScrambledChars("".toCharArray()));
    /**
     * Reply beats forward, which beats the read flag; a mail with both lastReply and lastFwd
     * nonzero gets the replied icon, and the unread icon comes only when both are zero and read is
     * false.
     */
    public static String getDisplayIcon(MailDatum mailDatum) {
        if(mailDatum.lastReply != 0)
            return DISPLAY_ICON_REPLIED_TO;
        else if(mailDatum.lastFwd !=0)
            return DISPLAY_ICON_FORWARDED;
        else if(mailDatum.read){
            return DISPLAY_ICON_READ;
        }
        else
            return DISPLAY_ICON_UNREAD;
    }

    /**
     * Fixed-position table of keys and values for put and addParam, filled in declaration order at
     * class load; the code refers to entries by index, so reordering changes every key.
     */
    private static String strings[] = {
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray()))};

    /**
    * Sets the name/value pairs of this bean
    *
    * @param mailDatum The mail Datum object
    */
    public void setSourceBean(final MailDatum mailDatum) throws Exception {
        // Stored first so getPropertyDecoratedObject and the later getters see this record.
        this.mailDatum = mailDatum;

        // Icon choice follows getDisplayIcon's precedence.
        put(strings[11], getDisplayIcon(mailDatum));

        // A new encoder per call keeps links from an earlier record off this one.
        reqparams = new SessionUrlEncoder(this.pageContext);
        reqparams.setPath(MailServlet.servletName);
        reqparams.useParams(MailServlet.paramNames);
        // The message id is added before any action parameter so every link built below carries
        // it.
        reqparams.addParam(strings[19], Long.toString(mailDatum.getId()));

        // The links below differ by the strings[0] value set just before each build.
        reqparams.addParam(strings[0], strings[21]);
        put(strings[17], reqparams.build());

        reqparams.addParam(strings[0], strings[28]);
        put(strings[18], reqparams.build());

        // True when either the forward or the reply timestamp is nonzero, the same fields that
        // drive the icon.
        boolean hasforward = ((mailDatum.lastFwd != 0) ||
            (mailDatum.lastReply != 0));

        put(strings[10], hasforward);

        // Stores strings[16] only when readReceipt is non-null and differs, ignoring case, from
        // strings[12]; a null receipt or a match stores strings[12].
        put(strings[20], 
            ((mailDatum.readReceipt != null) && (!mailDatum.readReceipt.equalsIgnoreCase(strings[12]))) 
            ? strings[16] : 
            strings[12]);
        
        reqparams.addParam(strings[0], strings[26]);
        put(strings[7], reqparams.build());
        
        reqparams.addParam(strings[0], strings[13]);
        put(strings[8], reqparams.build());

        // Looks up a certificate only when the decrypt result equals strings[27], keyed by the
        // user and the decrypting certificate's uid.
        if (mailDatum.smimeDecryptResult != null && mailDatum.smimeDecryptResult.getDecryptResult().equals(strings[27])) {
            // get the certificate used to decrypt this mail
            FreedomSMIMEFullCert c = FullCertService.instance.getFullCertByUniqueId(getUserKey(), mailDatum.smimeDecryptResult.getDecryptingCertUid());
            // A lookup that finds nothing leaves the key unset rather than storing null.
            if (c != null) {
                put(strings[9], c);
            }
        }

        // The whole signature block is skipped when there is no verify result.
        if (mailDatum.smimeVerifyResult != null) {

            // set signingcert
            Object obj = mailDatum.smimeVerifyResult.getFirstSignature();

            // Stays 0 when the first signature is missing or is not an SMIMESignInfo.
            int verifyStatus = 0;

            if (obj != null) {
                if (obj instanceof SMIMESignInfo) {
                    SMIMESignInfo si = (SMIMESignInfo) obj;
                    put(strings[22], si.signingCertificate);

                    // A trusted signer passes the verify result's own status through; an untrusted
                    // one always gives 2, whatever that status was.
                    if (si.certificateTrusted) {
                        verifyStatus = mailDatum.smimeVerifyResult.status;
                    } else {                
                        verifyStatus = 2; //Certificate is untrusted    
                    }
                }
            }

            // These links are built whether or not a usable signature was found.
            reqparams.addParam(strings[0], strings[25]);
            put(strings[6], reqparams.build());

            reqparams.addParam(strings[0], strings[23]);

            // An empty unique id is sent when there is no SMIMESignInfo signature.
            String certUniqueID = "";

            //Unique id of the signing certificate, if any
            SMIMESignInfo si = null;

            if (obj != null) {
                if (obj instanceof SMIMESignInfo) {
                    si = (SMIMESignInfo) obj;
                    certUniqueID = si.signingCertificate.getUniqueID();
                }
            }

            reqparams.addParam(strings[14], certUniqueID);
            put(strings[24], reqparams.build());
            // Boxed so the value can go into the bean's map.
            put(strings[15], new Integer(verifyStatus));
        }
    }

    /**
    * Get a link to the raw view of this mail message
    *
    * @return getraw link
    */
    public String getLinkgetraw() {
        // Falls back to strings[1] when the mail has no pop3id; the path becomes the base path, a
        // slash, then the encoded id plus the strings[2] suffix.
        String messageid =
            (mailDatum.pop3id == null) ? strings[1] : mailDatum.pop3id;
        String servletpath = messageid + strings[2];
        // Replaces the shared encoder, so parameters added in setSourceBean, including the message
        // id, are not on this link.
        reqparams = new SessionUrlEncoder(pageContext);
        reqparams.useParams(MailServlet.paramNames);
        reqparams.setPath(ActionServlet.basePath + '/' +
            (ActionServlet.encodeUrlPart(servletpath)));
        reqparams.addParam(strings[5], strings[4]);
        reqparams.addParam(strings[0], strings[3]);
        // Uses encodeUrl, unlike the build calls in setSourceBean.
        return reqparams.encodeUrl();
    }

    /**
     * Get the direct links found in the mail headers.
     */
    public Collection getDirectLinks() throws Exception {
        // Mail without headers yields the shared empty list instead of null.
        return mailDatum.headers != null ?
                EmbeddedLinkCodec.parseLinks(mailDatum.headers) : CollectionUtils.EMPTY_LIST;
    }
    
            

     /**
      * XORs the first character with 4 only when the array is shorter than two; it changes the
      * array it was given and returns that same array.
      */
     private static char[] toScrambledChars(final char[] caller) {
        char[] s = caller;

        if (s.length < 2) {
            s[0] = (char) (s[0] ^ 4);
        }

        return s;
    }

    /**
     * XORs each character in place with a key picked by its index mod 5, so the five keys repeat
     * every five characters; the result is interned so equal strings share one instance.
     */
    private static String decodeString(final char[] caller) {
        int length = (int) caller.length;
        char[] s = caller;

        for (int i = 0; i < length; ++i) {
            int key = 0;

            // Index 7, for example, gives 7 % 5 = 2 and key 86.
            switch (i % 5) {
            case (0):
                key = 100;

                break;

            case (1):
                key = 115;

                break;

            case (2):
                key = 86;

                break;

            case (3):
                key = 127;

                break;

            default:
                key = 4;
            }

            s[i] = (char) ((int) s[i] ^ key);
        }

        return new String(s).intern();
    }
}
