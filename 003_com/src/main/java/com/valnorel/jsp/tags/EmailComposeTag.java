/*
 * Copies compose settings into page scope and builds two compose action URLs when the tag opens.
 * Two Boolean flags are looked up in any scope and default to false when absent, and two other
 * found values are re-exposed under new page-scope names. A SessionUrlEncoder seeded with the mail
 * servlet's parameter names has one parameter removed and an action set. If no folder parameter is
 * present, it takes the id of a MailFolderDatum from the page context. The URL is read, the action
 * value is replaced, and the URL is read again.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * exports compose settings and compose action urls as page attributes
*/
public class EmailComposeTag extends TagSupport {
    final static private String[] attributeKeys = {
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars(""))
    };

    public int doStartTag() throws JspException {

        try {
           // findAttribute searches the page, request, session and application scopes in turn. A
           // missing flag becomes false, so the two exported flags are never null.
           Boolean compileInHtml = (Boolean)pageContext.findAttribute(attributeKeys[16]);
           if(compileInHtml == null)
                compileInHtml = Boolean.FALSE;
           Boolean allowComposeInHtml = (Boolean)pageContext.findAttribute(attributeKeys[15]);
           if(allowComposeInHtml == null)
                allowComposeInHtml = Boolean.FALSE;
            pageContext.setAttribute(attributeKeys[6], compileInHtml);
           pageContext.setAttribute(attributeKeys[4], allowComposeInHtml);
            pageContext.setAttribute(attributeKeys[13], pageContext.findAttribute(attributeKeys[5]));
            pageContext.setAttribute(attributeKeys[12], pageContext.findAttribute(attributeKeys[3]));

            SessionUrlEncoder e = new SessionUrlEncoder(this, pageContext);
            e.setServletName(MailServlet.servletName);
            e.setParamNames(MailServlet.paramNames);

            e.removeParam(attributeKeys[10]);
            e.setParam(attributeKeys[8], attributeKeys[14]);

            String currentFolderName = e.getParam(attributeKeys[11]);
            // Only reached when the encoder holds no folder parameter. An explicit folder from the
            // request therefore wins over the folder in the page context.
            if(currentFolderName == null) {
                // fall back to the id of the folder in the page context
                MailFolderDatum mfd = (MailFolderDatum)pageContext.findAttribute(attributeKeys[1]);
                e.setParam(attributeKeys[11], Long.toString(mfd.getId()));
            }

           pageContext.setAttribute(attributeKeys[7], e.getUrl());

            // Reusing the encoder keeps the removed parameter and the folder id. The second URL
            // therefore differs from the first only in the action value.
            e.setParam(attributeKeys[8], attributeKeys[9]);

            pageContext.setAttribute(attributeKeys[2], e.getUrl());
            return EVAL_BODY_INCLUDE;
        } catch (Throwable x) {
            // Any failure, including a failed cast or lookup above, is logged and rethrown as a
            // JspTagException carrying the original message.
            AbstractLogger.getInstance().logErrorAt(0, x);
            throw new JspTagException(attributeKeys[0] + x.getMessage());
        }
    }
private static char[] stringToChars(String s) {
    //single-character strings get an extra xor:
     char[] c = s.toCharArray();
      if(c.length < 2)
          c[0] = (char)(((int)c[0])^8);
      return c;
  }
  private static String decodeChars(char[] cArr) {
  for(int l = cArr.length, i = 0; i < l; i++)
    cArr[i] = (char)(((int)cArr[i])^((i % 5 == 0)?58:(i % 5 == 2)?34:(i % 5 == 1)?62:(i % 5 == 3)?85:8));
  return new String(cArr).intern();
  }
}
