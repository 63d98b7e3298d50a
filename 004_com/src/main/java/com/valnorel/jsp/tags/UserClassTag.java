/*
 * Publishes page attributes for one user class taken from any scope: its id, whether that id is
 * zero, and its display name in the user's locale. It also publishes three admin URLs built from
 * one SessionUrlBuilder. All three carry the class id, and each sets a different value for the
 * encodedStrings[5] parameter before it is read. The body is then included directly.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.web.UserAdminServlet;
import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class UserClassTag
  extends TagSupport
{
  private static String[] encodedStrings = 
  {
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
  
  public int doStartTag()
    throws JspException
  {
    try {
      // findAttribute searches page, request, session and application scope in that order. A
      // missing class causes a NullPointerException, which is logged and reported as a
      // JspTagException.
      UserClassDatum userClass = (UserClassDatum)pageContext.findAttribute(encodedStrings[3]);
      
      String locale = BaseServlet.getUserLocale(pageContext.getSession());
      pageContext.setAttribute(encodedStrings[8], new Long(userClass.getId()));
      // True only when the class id is exactly 0.
      pageContext.setAttribute(encodedStrings[11], new Boolean(userClass.getId() == 0));
      pageContext.setAttribute(encodedStrings[9], userClass.getDisplayName(locale));
      
      // One builder is reused for all three URLs rather than rebuilt, so the servlet, path and id
      // parameter set here are shared by each getUrl result.
      SessionUrlBuilder url = new SessionUrlBuilder(this,pageContext);
      url.setServlet(UserAdminServlet.servletName);
      url.setPath(UserAdminServlet.servletPath);
      url.addParam(encodedStrings[2], Long.toString(userClass.getId()));
      url.addParam(encodedStrings[5], encodedStrings[4]);
      // Each URL is read right after its encodedStrings[5] value is set. The first URL is
      // therefore taken before the later values are added.
      pageContext.setAttribute(encodedStrings[7], url.getUrl());
      
      url.addParam(encodedStrings[5], encodedStrings[12]);
      pageContext.setAttribute(encodedStrings[6], url.getUrl());
      
      url.addParam(encodedStrings[5], encodedStrings[1]);
      pageContext.setAttribute(encodedStrings[10], url.getUrl());
      
      return EVAL_BODY_INCLUDE;
    }
    catch(Throwable t) {
      SharedCounters.getInstance().logException(
        0,
        t);
      throw new JspTagException(encodedStrings[0]+t.getMessage());
    }
  }
  
  public int doEndTag()
  {
    // Processing continues with the rest of the page after the tag.
    return EVAL_PAGE;
  }
  
  /*==========================================================================
   *  String decoding packages
   *==========================================================================*/

  /**
   *  Returns the chars of the input string; the char of a one-char
   *  string is XORed with a fixed value.
   */
  private static char[] decodeChars
  (
    String input
  )
  {
    char[] chars = input.toCharArray();
    if(chars.length < 2) chars[0] ^= 51;
    return chars;
  }

  /**
   *  XORs each char with a five-value repeating key and returns the
   *  interned result.
   */
  private static String decodeString
  (
    char[] base
  )
  {
    for(int i = 0, len = base.length; i < len; i++)
    {
      // The key repeats every five chars, so the eighth char (i = 7) uses the third key value,
      // 0x2F.
      base[i] ^= new int[]{0x2E,0x69,0x2F,0x7E,0x33}[ i % 5 ];
    }
    return new String(base).intern();
  }
}
