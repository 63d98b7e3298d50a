/*
 * JSP tag handler that finds a domain object in any scope, copies its fields into page-scope
 * attributes and builds a set of session-encoded admin links for it, then lets the tag body render
 * with them. Every attribute name and link parameter comes from the static strings table, which is
 * filled once at class load by passing each constant through prepareChars and then decodeString.
 * Any failure while reading the domain or building links is logged and rethrown as a
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.web.AdminServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class DomainTag extends TagSupport
{
  /**
   * Built once when the class loads; the code refers to entries only by fixed index, so reordering
   * entries changes which name each setAttribute or setParameter call uses.
   */
  private static String[] strings = { 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), decodeString(prepareChars("")), 
    decodeString(prepareChars("")), decodeString(prepareChars("")), 
    decodeString(prepareChars("")), decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), decodeString(prepareChars("")) };
  
  /**
   * Returns 1, the value of Tag.EVAL_BODY_INCLUDE, so the body is evaluated and can read the page
   * attributes set here.
   */
  public int doStartTag() throws JspException
  {
    try {
      // findAttribute searches page, request, session and application scope in that order; a
      // second name is tried only when the first finds nothing.
      UserDomainDatum domain = (UserDomainDatum)this.pageContext.findAttribute(strings[35]);
      
      if (domain == null) {
        domain = (UserDomainDatum)this.pageContext.findAttribute(strings[34]);
      }
      // If neither lookup found a domain, this dereference throws and the catch below turns it
      // into a JspTagException.
      this.pageContext.setAttribute(strings[22], new Long(domain.getId()));
      this.pageContext.setAttribute(strings[27], domain.getName());
      // A null description is stored as an empty string, so the page never sees null for it.
      this.pageContext.setAttribute(strings[15], StringUtils.nullToEmpty(domain.getDescription()));
      this.pageContext.setAttribute(strings[3], new Long(domain.getDiskQuota()));
      this.pageContext.setAttribute(strings[23], new Long(domain.getDiskUsage()));
      this.pageContext.setAttribute(strings[5], new Integer(domain.getNumUsers()));
      this.pageContext.setAttribute(strings[28], new Integer(domain.getNumSyncMLUsers()));
      this.pageContext.setAttribute(strings[10], new Integer(domain.getMaxusers()));
      this.pageContext.setAttribute(strings[2], new Integer(domain.getMaxSyncMLUsers()));
      this.pageContext.setAttribute(strings[4], Boolean.valueOf(domain.isAllowExternalAuthentication()));
      
      // An id of 0 marks the domain as new: id 0 gives TRUE, id 42 gives FALSE.
      Boolean isNew = new Boolean(domain.getId() == 0L);
      this.pageContext.setAttribute(strings[12], isNew);
      this.pageContext.setAttribute(strings[17], new Boolean(domain.isDefault()));
      this.pageContext.setAttribute(strings[1], new Integer(domain.getStatus()));
      
      // One encoder builds every link, so each toUrl result depends on the parameter calls made
      // before it.
      SessionUrlEncoder urlMaker = new SessionUrlEncoder(this, this.pageContext);
      urlMaker.setServletName(AdminServlet.servletName);
      urlMaker.setActionNames(AdminServlet.actionNames);
      urlMaker.setParameter(strings[8], strings[21]);
      urlMaker.setParameter(strings[24], "");
      // This first link is taken while the id parameter is empty; from the next line on it carries
      // the domain id.
      this.pageContext.setAttribute(strings[9], urlMaker.toUrl());
      urlMaker.setParameter(strings[24], Long.toString(domain.getId()));
      urlMaker.setParameter(strings[8], strings[21]);
      this.pageContext.setAttribute(strings[32], urlMaker.toUrl());
      urlMaker.setParameter(strings[8], strings[7]);
      this.pageContext.setAttribute(strings[16], urlMaker.toUrl());
      urlMaker.setParameter(strings[8], strings[26]);
      this.pageContext.setAttribute(strings[0], urlMaker.toUrl());
      urlMaker.setParameter(strings[8], strings[19]);
      this.pageContext.setAttribute(strings[31], urlMaker.toUrl());
      urlMaker.setParameter(strings[8], strings[19]);
      this.pageContext.setAttribute(strings[31], urlMaker.toUrl());
      urlMaker.setParameter(strings[8], strings[30]);
      this.pageContext.setAttribute(strings[18], urlMaker.toUrl());
      urlMaker.setParameter(strings[8], strings[13]);
      this.pageContext.setAttribute(strings[25], urlMaker.toUrl());
      
      urlMaker.setParameter(strings[8], strings[11]);
      this.pageContext.setAttribute(strings[6], urlMaker.toUrl());
      // This parameter is cleared only before the last link is built.
      urlMaker.setParameter(strings[29], "");
      urlMaker.setParameter(strings[8], strings[14]);
      this.pageContext.setAttribute(strings[33], urlMaker.toUrl());
    } catch (Throwable e) {
      AbstractLogger.getInstance().logErrorAt(0, e);
      throw new JspTagException(strings[20] + e.getMessage());
    }
    return 1;
  }
  
  /**
   * Copies the text into a new array; for input of fewer than two chars it also XORs the first
   * char with a fixed mask before decodeString runs.
   */
  private static char[] prepareChars(String value)
  {
    char[] c = value.toCharArray();
    if (c.length < 2) {
      c[0] ^= 0x31;
    }
    return c;
  }
  
  // XOR-decodes an encoded string constant
  private static String decodeString(char[] chars)
  {
    // The key is five chars and is indexed by b % 5, so chars 0 to 4 use it in order and char 5
    // starts again at its first char; interning lets equal results share one instance.
    char[] key = "\u007fcuF1".toCharArray();
    for (int b = 0; b < chars.length; b++) {
      chars[b] = ((char)(chars[b] ^ key[(b % 5)]));
    }
    return new String(chars).intern();
  }
}
