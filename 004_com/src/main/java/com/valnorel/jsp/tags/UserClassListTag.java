/*
 * Repeats its body once for each user class of the current user's domain. doStartTag finds the
 * user attribute, gets that domain's classes from the server config and publishes the first
 * class's name and localized label. After each pass, doAfterBody writes the buffered body to the
 * enclosing writer, clears the body and BpathGetter's cache, then publishes the next class or
 * stops. doEndTag drops the iterator. The classes iterator is the state these calls share, so
 * outAttr runs only at the start or after hasNext has returned true.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class UserClassListTag
  extends BodyTagSupport
{
  /**
   * The iterator is set in doStartTag, advanced by outAttr and released in doEndTag.
   */
  Iterator classes;
  
  private static String[] encodedStrings = 
  {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
  };
  
  public int doEndTag()
    throws JspException
  {
    // The iterator is dropped before delegating, so a reused tag instance holds no iterator from
    // an earlier page.
    classes = null;
    return super.doEndTag();
  }
  
  private void outAttr()
  {
    // Each call consumes one element. With an empty class list, next throws, and doStartTag
    // reports that as a JspTagException.
    String id = ((UserClassDatum)classes.next()).getName();
    pageContext.setAttribute(encodedStrings[1], id);
    
    // The label is looked up in a message section using the user's locale, with the class name as
    // the key.
    String name = Messages.getMessageSection(BaseServlet.getUserLocale(pageContext.getSession()),
                  encodedStrings[2], id);
    pageContext.setAttribute(encodedStrings[3], name);
  }
  
  public int doStartTag()
    throws JspException
  {
    try {
      // A missing user attribute causes a NullPointerException at getIdDomain, which the handler
      // logs and reports.
      UserDatum user = (UserDatum)pageContext.findAttribute(encodedStrings[4]);
      classes = RuntimeContext.getContext().getServerConfig().getClassesForDomain(user.getIdDomain()).iterator();
      
      outAttr();
      
      // The body is buffered so that doAfterBody can copy it out and clear it after each pass.
      return EVAL_BODY_BUFFERED;
    }
    catch(Throwable t) {
      SharedCounters.getInstance().logException(
        0,
        t);
      throw new JspTagException(encodedStrings[0]+t.getMessage());
    }
  }
  
  public int doAfterBody()
    throws JspTagException
  {
    BodyContent body = getBodyContent();
    try {
      JspWriter out = getPreviousOut();
      body.writeOut(out);
    }
    catch(Throwable t) {
      SharedCounters.getInstance().logException(
        0,
        t);
      throw new JspTagException(encodedStrings[0]+t.getMessage());
    }
    // Without clearBody, each pass would append to the previous one, and earlier output would be
    // written out again.
    body.clearBody();
    BpathGetter.clearCache(pageContext);
    
    // Example: with three classes, doStartTag publishes the first. The first and second passes
    // publish the second and third. After the third pass hasNext is false, so the body runs three
    // times.
    if(!classes.hasNext()) return SKIP_BODY;
    
    outAttr();
    
    return EVAL_BODY_BUFFERED;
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
    if(chars.length < 2) chars[0] ^= 105;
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
      base[i] ^= new int[]{0x4A,0x59,0x5F,0x64,0x69}[ i % 5 ];
    }
    return new String(base).intern();
  }
}
