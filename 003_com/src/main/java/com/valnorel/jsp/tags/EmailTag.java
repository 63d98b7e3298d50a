/*
 * Exposes one mail message to a JSP page. doStartTag looks up a MailDatum by name in any scope. It
 * copies the message's headers, addresses, dates, flags, body texts and attachment counts into
 * page attributes, and builds a series of servlet URLs for actions on that message. The tag body
 * is then evaluated with those attributes in place, and doEndTag drops the message reference.
 * Every attribute, parameter and separator name comes from the attrNames table, filled once at
 * class load; getNameAddress turns the from and to lists into display names.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.mail.MailUtil;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import java.util.Date;

import javax.mail.internet.InternetAddress;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailTag extends TagSupport {
    /**
     * Holds the message being rendered; it is set in doStartTag and cleared in doEndTag so a
     * reused handler does not keep the previous message.
     */
    private MailDatum msg;

    /**
     * The code below uses these strings only by position, as attribute names, parameter names,
     * parameter values and separators. Inserting or removing an entry shifts every later index.
     */
    private static String[] attrNames = new String[]{
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars(""))

    };
    
    private void reset()
    {
        msg = null;
    }
    
    /**
     * Clears the message before delegating, because the container may pool this handler and reuse
     * it for another occurrence of the tag.
     */
    @Override
    public int doEndTag() throws JspException
    { 
         reset();
        return super.doEndTag();
    }

    public int doStartTag() throws JspException {
        String bodyText = null;
        try {
            // findAttribute searches the page, request, session and application scopes in turn. If
            // no message is found, the next line throws, and the catch below turns that into a
            // JspTagException.
            msg = (MailDatum)pageContext.findAttribute(attrNames[2]);
            bodyText = msg.messageHtml;
            
            // One encoder is shared by every URL built below, so parameters added earlier are
            // still in effect for later getUrl calls.
            SessionUrlEncoder sue = new SessionUrlEncoder(this, pageContext);
            sue.setServletName(MailServlet.servletName);
            sue.addParamNames(MailServlet.paramNames);

            pageContext.setAttribute(attrNames[4],
                StringUtils.nullToEmpty(msg.headers));
            pageContext.setAttribute(attrNames[27],
                StringUtils.nullToEmpty(msg.mailIdentity));
            pageContext.setAttribute(attrNames[45],
                StringUtils.nullToEmpty(getNameAddress(msg.from)));
            pageContext.setAttribute(attrNames[5],
                StringUtils.nullToEmpty(msg.from));
            pageContext.setAttribute(attrNames[7],
                StringUtils.nullToEmpty(getNameAddress(msg.to)));
            pageContext.setAttribute(attrNames[3],
                StringUtils.nullToEmpty(msg.to));
            pageContext.setAttribute(attrNames[6],
                StringUtils.nullToEmpty(msg.cc));
            pageContext.setAttribute(attrNames[8],
                StringUtils.nullToEmpty(msg.bcc));
            // Flags such as this one are derived from text fields and are true only for non-null,
            // non-empty values.
            pageContext.setAttribute(attrNames[51], Boolean.valueOf(
                null != msg.bcc && msg.bcc.length() > 0));
            pageContext.setAttribute(attrNames[16],
                StringUtils.nullToEmpty(msg.inReplyTo));
            pageContext.setAttribute(attrNames[10], new Integer(msg.priority));
            pageContext.setAttribute(attrNames[31], Boolean.valueOf(
                null != msg.readReceipt && msg.readReceipt.length() > 0));
            pageContext.setAttribute(attrNames[35], new Long(msg.threadId));
            StringBuffer sb = new StringBuffer(StringUtils.nullToEmpty(msg.object));            
            String subject = sb.toString();
            pageContext.setAttribute(attrNames[22], subject);
            // A date of zero or less counts as missing. In that case the flag is false and the
            // shown date falls back to lastModifiedDate; for example, date 0 with lastModifiedDate
            // 1000 shows 1000 ms after the epoch.
            boolean hasDate = msg.date > 0;
            pageContext.setAttribute(attrNames[13], Boolean.valueOf(hasDate));
            pageContext.setAttribute(attrNames[1], new Date(hasDate
                ? msg.date : msg.lastModifiedDate));
            boolean isRawBody = msg.isRawBody();
            String text;
            // For a raw body, the code drops a leading prefix as long as attrNames[19]; if that
            // entry had 4 characters, "abcdText" would become "Text". When ThemeResTag.devMode is
            // set, the whole message is kept instead.
            if (isRawBody) {
                text = msg.message.substring(attrNames[19].length());
                if(ThemeResTag.devMode)
                    text = StringUtils.nullToEmpty(msg.message);
            } 
            else            
                text = StringUtils.nullToEmpty(msg.message);
            
            pageContext.setAttribute(attrNames[40], text);
            pageContext.setAttribute(attrNames[29], Boolean.valueOf(isRawBody));
            // This flag is computed before the tag removal below, so it reflects whether
            // messageHtml was present at all.
            pageContext.setAttribute(attrNames[21],
                Boolean.valueOf(null != bodyText));
            if(null != bodyText)
            {
                // cut out the first matching tag up to its closing '>'
                int headElemStartPos = bodyText.indexOf(attrNames[48]);
                if(-1 != headElemStartPos)
                {
                    // The search for '>' starts at the match, so the removed span includes both
                    // ends: for "a<X y>b" with the match at 1 and '>' at 5, the result is "ab". If
                    // there is no closing '>', the text is left as it was.
                    int headElemEndPos = bodyText.indexOf('>', headElemStartPos);
                    if(-1 != headElemEndPos)
                        bodyText = bodyText.substring(0, headElemStartPos) + bodyText.substring(headElemEndPos + 1);
                }
            }
            pageContext.setAttribute(attrNames[28],
                StringUtils.nullToEmpty(bodyText));
            pageContext.setAttribute(attrNames[26], Boolean.valueOf(msg.read));
            pageContext.setAttribute(attrNames[38], new Integer(msg.numVisibleAttachments));
            pageContext.setAttribute(attrNames[0], Boolean.valueOf(
                msg.numVisibleAttachments > 0));
            // The id is added once as a parameter. Each pair of calls below then sets the action
            // parameter attrNames[49] to another value and captures the URL, so the order of these
            // calls decides which value each URL carries.
            pageContext.setAttribute(attrNames[9], new Long(msg.getId()));
            sue.addParam(attrNames[43], Long.toString(msg.getId()));
            sue.addParam(attrNames[49], attrNames[15]);
            pageContext.setAttribute(attrNames[30], sue.getUrl());
            sue.addParam(attrNames[49], attrNames[34]);
            pageContext.setAttribute(attrNames[23], sue.getUrl());
            sue.addParam(attrNames[49], attrNames[17]);
            pageContext.setAttribute(attrNames[11], sue.getUrl());
            sue.addParam(attrNames[49], attrNames[47]);
            pageContext.setAttribute(attrNames[14], sue.getUrl());
            sue.addParam(attrNames[49], attrNames[50]);
            pageContext.setAttribute(attrNames[25], sue.getUrl());
            sue.addParam(attrNames[49], attrNames[33]);
            pageContext.setAttribute(attrNames[18], sue.getUrl());
            sue.addParam(attrNames[49], attrNames[20]);
            pageContext.setAttribute(attrNames[44], sue.getUrl());
            sue.addParam(attrNames[49], attrNames[32]);
            pageContext.setAttribute(attrNames[12], sue.getUrl());
            sue.addParam(attrNames[49], attrNames[46]);
            pageContext.setAttribute(attrNames[39], sue.getUrl());
            
            // Two more action URLs are built only for messages whose date is exactly zero and
            // whose id is nonzero.
            if(0 == msg.date && 0 != msg.getId())
            {
                sue.addParam(attrNames[49], attrNames[24]); 
                pageContext.setAttribute(attrNames[36], sue.getUrl());
                sue.addParam(attrNames[49], attrNames[42]); 
                pageContext.setAttribute(attrNames[37], sue.getUrl());
            }
        }
        catch (Throwable exc) {
            // Any failure here, including a missing message or null fields, is logged and rethrown
            // with its message appended to attrNames[41], so the page sees a JspTagException.
            AbstractLogger.getInstance().logErrorAt(0, exc);
            throw new JspTagException(attrNames[41] + exc.getMessage());
        }
        // EVAL_BODY_INCLUDE makes the container process the tag body directly, with the attributes
        // set above available to it.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Converts a list of addresses to the list of their personal names,
     * using the plain address where no personal name is given and removing
     * surrounding double quotes from names.
     * Parameter msgText is returned unchanged if it contains both square
     * brackets or in the event of a parsing error.
     * @param msgText A String with msg addresses.
     * @return Processed addresses.
     */
    static String getNameAddress(String msgText) {
            StringBuffer sb = new StringBuffer();
        try {
            if(null != msgText && 
                msgText.indexOf('[') != -1 && msgText.indexOf(']') != -1)
            {
                return msgText;
            }
            // Each parsed address adds one entry to the result: its personal name, or its bare
            // address when it has none.
            InternetAddress ia[] = MailUtil.parseAddressList(msgText);
            for(int i = 0; i < ia.length; i++) {
                String name = ia[i].getPersonal();
                // The separator attrNames[52] goes before every entry except the first, so two
                // addresses give name, separator, name.
                if(sb.length() > 0)
                    sb.append(attrNames[52]);
                if(null == name) {
                    name = ia[i].getAddress();
                }
                else if(name.charAt(0) == '"' &&
                    name.charAt(name.length() - 1) == '"')
                {
                    // Strips one pair of enclosing double quotes, so "\"Lee, Ann\"" becomes Lee,
                    // Ann; a quote on only one side is kept.
                    name = name.substring(1, name.length() - 1);
                }
                sb.append(name);
            }
        }
        catch(Exception exc) {
            // When parsing fails, the input is returned unchanged, so callers still get text they
            // can display.
            AbstractLogger.getInstance().logErrorAt(2, exc);
            return msgText;
        }
        return sb.toString();
    }
    
    /**
     * Changes only inputs shorter than two characters, by XORing the first one; longer inputs come
     * back as their plain character arrays.
     */
    private static char[] xorToChars(String in) {
        char[] ca = in.toCharArray();
        if(ca.length < 2)
            ca[0] ^= 0x33;
        return ca;
    }

    /**
     * XORs each character in place with a key picked by index modulo 5; for example, index 6 uses
     * 6 % 5 = 1 and key 111. The result is then interned, so equal names share one instance.
     */
    private static String decodeString(char[] cs)  {
        for (int i = 0, len = cs.length; i < len; i++) {
            cs[i] ^=  (0 == i % 5 ? 5
                                : (1 == i % 5 ? 111
                                : (2 == i % 5 ? 64
                                : (3 == i % 5 ? 123
                                : 51)))
                                );
        }
        return new String(cs).intern();
    }
    
}
