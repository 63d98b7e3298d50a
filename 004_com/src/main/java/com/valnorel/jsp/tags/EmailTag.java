/*
 * Reads one mail message object from the page context when the tag starts and publishes its
 * fields, some derived flags and a set of action URLs as page-scope attributes for the tag body.
 * It clears its reference to the message when the tag ends. All attribute keys, parameter names
 * and fixed text come from the attrNames table, addressed by position and built at class load by
 * the XOR routine at the bottom. doStartTag creates one SessionUrlBuilder, points it at the mail
 * servlet and the message id, then changes only the action parameter between successive toUrl
 * calls. getNameAddress turns an address header into display text and is package-visible.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.TextUtils;
import com.welrelor.util.AbstractLogger;
import com.welrelor.mail.MailUtil;

import java.util.Date;

import javax.mail.internet.InternetAddress;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Custom tag that exposes the fields and action links of a single mail
 * message as page attributes.
 */

public class EmailTag extends TagSupport {

    /**
     * Message being rendered. It is set only in doStartTag and cleared by reset.
     */
    private MailDatum msg;

    /**
     * Table of keys, parameter names and text, addressed by fixed index throughout the class.
     * Inserting or reordering entries shifts every index used below.
     */
    private static String attrNames[] = {
        xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")),
        xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")),
        xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")),
        xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")),
        xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")),
        xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")),
        xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")),
        xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")),
        xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")), xorDecrypt(toCharBuffer("")),
    };

    private void reset() {
        msg = null;
    }

    @Override
    public int doEndTag() throws JspException {
        // Clearing msg keeps a handler that the container reuses for a later tag from holding on
        // to the previous message.
        reset();
        return super.doEndTag();
    }

    @Override
    public int doStartTag() throws JspException {
        // Any failure below is logged and rethrown as a JspTagException whose text is attrNames[0]
        // followed by the cause's message. This includes a missing message: the lookup returns
        // null and the first field access throws.
        try {
            // findAttribute searches page, request, session and application scope in that order
            // and takes the first match.
            this.msg = (MailDatum) pageContext.findAttribute(attrNames[6]);

            String messageHtml = msg.messageHtml;
            // One builder is created here and reused for every link below, so what each URL
            // contains depends on the calls made before it.
            SessionUrlBuilder urlBuilder = new SessionUrlBuilder(this, this.pageContext);
            urlBuilder.setServlet(MailServlet.servletName);
            urlBuilder.setPath(MailServlet.basePath);

            this.pageContext.setAttribute(attrNames[51], TextUtils.nullToEmpty(this.msg.headers));
            this.pageContext.setAttribute(attrNames[30], TextUtils.nullToEmpty(this.msg.mailIdentity));

            this.pageContext.setAttribute(attrNames[4], TextUtils.nullToEmpty(getNameAddress(this.msg.from)));
            this.pageContext.setAttribute(attrNames[43], TextUtils.nullToEmpty(this.msg.from));

            this.pageContext.setAttribute(attrNames[48], TextUtils.nullToEmpty(getNameAddress(this.msg.to)));
            this.pageContext.setAttribute(attrNames[24], TextUtils.nullToEmpty(this.msg.to));
            this.pageContext.setAttribute(attrNames[25], TextUtils.nullToEmpty(this.msg.cc));
            this.pageContext.setAttribute(attrNames[18], TextUtils.nullToEmpty(this.msg.bcc));
            // True only for a non-null, non-empty bcc. The bcc text itself is published separately
            // just above.
            this.pageContext.setAttribute(attrNames[38], Boolean.valueOf(this.msg.bcc != null && this.msg.bcc.length() > 0));

            this.pageContext.setAttribute(attrNames[15], TextUtils.nullToEmpty(this.msg.inReplyTo));
            this.pageContext.setAttribute(attrNames[40], new Integer(this.msg.priority));
            this.pageContext.setAttribute(attrNames[1], Boolean.valueOf(this.msg.readReceipt != null
                    && this.msg.readReceipt.length() > 0));
            this.pageContext.setAttribute(attrNames[21], new Long(this.msg.threadId));

            String object = TextUtils.nullToEmpty(this.msg.object);
            this.pageContext.setAttribute(attrNames[47], object);

            // A zero or negative date counts as no date, and the date attribute then falls back to
            // lastModifiedDate. For example, date 0 with lastModifiedDate 1000 gives a Date 1000
            // ms after the epoch.
            boolean hasDate = this.msg.date > 0;
            this.pageContext.setAttribute(attrNames[36], Boolean.valueOf(hasDate));

            this.pageContext.setAttribute(attrNames[22], new Date(hasDate ? this.msg.date
                    : this.msg.lastModifiedDate));

            boolean isRaw = msg.isRawBody();
            String message;
            // For a raw body, the first attrNames[16].length() chars are dropped without checking
            // that they match that text. When ThemeResTag.resourceFlag is non-zero, the full
            // message is used instead.
            if (isRaw) {
                message = this.msg.message.substring(attrNames[16].length());
                if (ThemeResTag.resourceFlag != 0) {
                    message = TextUtils.nullToEmpty(this.msg.message);
                }
            } else {
                message = TextUtils.nullToEmpty(this.msg.message);
            }
            this.pageContext.setAttribute(attrNames[12], message);
            this.pageContext.setAttribute(attrNames[14], Boolean.valueOf(isRaw));

            this.pageContext.setAttribute(attrNames[33], messageHtml != null ? Boolean.TRUE : Boolean.FALSE);

            // Cut out the first tag that starts with the marker string
            if (messageHtml != null) {
                // Removes text from the marker's first occurrence through the next '>'. For
                // example, "a<M x>b" with the marker at 1 and '>' at 5 becomes "ab". If no '>'
                // follows the marker, the HTML is left as is.
                int i = messageHtml.indexOf(attrNames[44]);
                if (i != -1) {
                    int j = messageHtml.indexOf('>', i);
                    if (j != -1) {
                        messageHtml = messageHtml.substring(0, i) + messageHtml.substring(j + 1);
                    }
                }
            }

            this.pageContext.setAttribute(attrNames[37], TextUtils.nullToEmpty(messageHtml));
            this.pageContext.setAttribute(attrNames[32], Boolean.valueOf(this.msg.read));
            this.pageContext.setAttribute(attrNames[35], new Integer(this.msg.numVisibleAttachments));
            // Derived from the same count, so a count of 0 or less gives false.
            this.pageContext.setAttribute(attrNames[41], this.msg.numVisibleAttachments > 0 ? Boolean.TRUE
                    : Boolean.FALSE);
            this.pageContext.setAttribute(attrNames[28], new Long(this.msg.getId()));

            // The id parameter is set once, before any link is built, so it is already in the
            // builder for every toUrl call below.
            urlBuilder.setParameter(attrNames[49], Long.toString(this.msg.getId()));

            // Each pair below sets the action parameter attrNames[3] to a new value, builds a URL
            // from the builder's current state, and stores it under its own key.
            urlBuilder.setParameter(attrNames[3], attrNames[7]);
            this.pageContext.setAttribute(attrNames[26], urlBuilder.toUrl());

            urlBuilder.setParameter(attrNames[3], attrNames[10]);
            this.pageContext.setAttribute(attrNames[23], urlBuilder.toUrl());

            urlBuilder.setParameter(attrNames[3], attrNames[34]);
            this.pageContext.setAttribute(attrNames[31], urlBuilder.toUrl());

            urlBuilder.setParameter(attrNames[3], attrNames[50]);
            this.pageContext.setAttribute(attrNames[46], urlBuilder.toUrl());

            urlBuilder.setParameter(attrNames[3], attrNames[45]);
            this.pageContext.setAttribute(attrNames[29], urlBuilder.toUrl());

            urlBuilder.setParameter(attrNames[3], attrNames[2]);
            this.pageContext.setAttribute(attrNames[20], urlBuilder.toUrl());

            urlBuilder.setParameter(attrNames[3], attrNames[17]);
            this.pageContext.setAttribute(attrNames[9], urlBuilder.toUrl());

            urlBuilder.setParameter(attrNames[3], attrNames[42]);
            this.pageContext.setAttribute(attrNames[11], urlBuilder.toUrl());

            urlBuilder.setParameter(attrNames[3], attrNames[39]);
            this.pageContext.setAttribute(attrNames[5], urlBuilder.toUrl());

            // These two extra links are built only when date is exactly 0 and the id is non-zero.
            // A negative date sets hasDate to false above but gets no extra links here.
            if ((this.msg.date == 0) && (this.msg.getId() != 0)) {

                urlBuilder.setParameter(attrNames[3], attrNames[8]);
                this.pageContext.setAttribute(attrNames[19], urlBuilder.toUrl());

                urlBuilder.setParameter(attrNames[3], attrNames[13]);
                this.pageContext.setAttribute(attrNames[27], urlBuilder.toUrl());
            }


        } catch (Throwable t) {
            AbstractLogger.getInstance().logException(0, t);
            throw new JspTagException(attrNames[0] + t.getMessage());
        }

        // The body is evaluated with all the attributes set above available in page scope.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Returns arg unchanged if it contains both '[' and ']' or if anything throws. Otherwise it
     * returns each address's personal name, or its bare address when no name is set, joined by
     * attrNames[52]. When ThemeResTag.resourceFlag is non-zero, only the first address is used and
     * outer quotes are also stripped from bare addresses. Example with the flag at 0: a quoted
     * name "A" followed by an unnamed address gives A, then the separator, then the address.
     */
    static String getNameAddress(String arg) {
        int flag = ThemeResTag.resourceFlag;
        StringBuffer sb = new StringBuffer();

        try {
            // Values containing square brackets are returned unchanged
            if (arg != null && arg.indexOf('[') != -1 && arg.indexOf(']') != -1) {
                return arg;
            }

            // Join the personal names, or the addresses where no name is set
            InternetAddress[] addresses = MailUtil.parseAddresses(arg);
            for (int i = 0; i < addresses.length; i++) {
                String s = addresses[i].getPersonal();

                if (sb.length() > 0) {
                    sb.append(attrNames[52]);
                }

                boolean fromAddress = s == null;
                if (fromAddress) {
                    s = addresses[i].getAddress();
                }

                // Outer quotes are removed only when both the first and last char are '"'. Bare
                // addresses keep their quotes unless the flag is set.
                if ((!fromAddress || flag != 0) && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
                    s = s.substring(1, s.length() - 1);
                }

                sb.append(s);

                // Because the loop stops after the first entry, the separator is never appended
                // when the flag is set.
                if (flag != 0) {
                    break;
                }
            }

        } catch (Exception e) {
            // Logged at level 2, and the raw input is returned, so callers get the original text
            // instead of an exception.
            AbstractLogger.getInstance().logException(2, e);
            return arg;
        }

        return sb.toString();
    }

    /**
     * A one-char input is XORed with 'I' (73) here and then with 47 in xorDecrypt, a net XOR of
     * 102.
     */
    private static char[] toCharBuffer(String s) {
        char ac[] = s.toCharArray();
        if(ac.length < 2) {
            ac[0] ^= 'I';
        }
        return ac;
    }
    /**
     * XORs each char in place with a key chosen by its position mod 5 (47, 63, 92, 19, 73); for
     * example, position 6 uses 63. The result is interned so equal strings share one instance.
     */
    private static String xorDecrypt(char[] ac) {
        for(int i = 0, j = ac.length; i < j; i++) {
            int key;
            switch(i % 5){
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 73;
                    break;
            }
            ac[i] ^= key;
        }
        return new String(ac).intern();
    }

}
