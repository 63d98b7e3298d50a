/*
 * Exposes one domain record to a JSP body. doStartTag looks the record up in the scoped
 * attributes, copies its ids, counters, quota and flags into page attributes, and then builds a
 * series of admin links with a single SessionUrlBuilder whose parameters change between builds.
 * Every attribute name, parameter name and parameter value comes from the encodedStrings table,
 * which xorToString fills once when the class loads, from literals that toXorChars has prepared.
 * Any failure along the way is logged and surfaced as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.web.UserAdminServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class DomainTag
  extends TagSupport
{
  /**
   * Lookup table of page attribute names, parameter names and values, and the error prefix.
   * doStartTag reads index 34, so the table must hold at least 35 entries, and no entry may change
   * position.
   */
  private static String[] encodedStrings = { xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")) };
  
  /**
   * Runs once at the start tag and returns 1, which is Tag.EVAL_BODY_INCLUDE, so the body is
   * evaluated with every attribute set here already in page scope.
   */
  public int doStartTag()
    throws JspException
  {
    try
    {
      // findAttribute searches page, request, session and application scope in that order, and the
      // second name is tried only when the first finds nothing. If neither name is set, the first
      // getter call throws NullPointerException, which the catch below turns into a
      // JspTagException.
      UserDomainDatum domain = (UserDomainDatum)this.pageContext.findAttribute(encodedStrings[4]);
      if (domain == null) {
          domain = (UserDomainDatum)this.pageContext.findAttribute(encodedStrings[23]);
      }
      // Primitive values are boxed because page attributes hold objects, and the description is
      // mapped from null to empty text so the page can print it as it is.
      this.pageContext.setAttribute(encodedStrings[9], new Long(domain.getId()));
      this.pageContext.setAttribute(encodedStrings[33], domain.getName());
      this.pageContext.setAttribute(encodedStrings[26], TextUtils.nullToEmpty(domain.getDescription()));
      this.pageContext.setAttribute(encodedStrings[11], new Long(domain.getDiskQuota()));
      this.pageContext.setAttribute(encodedStrings[22], new Long(domain.getDiskUsage()));
      this.pageContext.setAttribute(encodedStrings[31], new Integer(domain.getNumUsers()));
      this.pageContext.setAttribute(encodedStrings[27], new Integer(domain.getNumSyncMLUsers()));
      this.pageContext.setAttribute(encodedStrings[12], new Integer(domain.getMaxusers()));
      this.pageContext.setAttribute(encodedStrings[32], new Integer(domain.getMaxSyncMLUsers()));
      

      // A record with id 0 counts as not yet stored: id 0 gives TRUE, and id 42 gives FALSE.
      Boolean isNew = new Boolean(domain.getId() == 0L);
      this.pageContext.setAttribute(encodedStrings[14], isNew);
      this.pageContext.setAttribute(encodedStrings[1], new Boolean(domain.isDefault()));
      
      this.pageContext.setAttribute(encodedStrings[3], new Integer(domain.getStatus()));
      
      // One builder serves every link below. Each step changes only the parameters it names before
      // calling buildUrl, so the order of the setParameter calls decides what each link carries.
      SessionUrlBuilder urlFactory = new SessionUrlBuilder(this, this.pageContext);
      
      urlFactory.setTarget(UserAdminServlet.TARGET);
      urlFactory.setAction(UserAdminServlet.ACTION);
      urlFactory.setParameter(encodedStrings[28], encodedStrings[8]);
      // The first link is built while the id parameter is empty, before the next step sets it to
      // the domain id; building it later would give it the real id.
      urlFactory.setParameter(encodedStrings[10], "");
      this.pageContext.setAttribute(encodedStrings[16], urlFactory.buildUrl());
      
      // From here on, the id parameter carries this domain's id in every remaining link, for
      // example "42" through Long.toString.
      urlFactory.setParameter(encodedStrings[10], Long.toString(domain.getId()));
      urlFactory.setParameter(encodedStrings[28], encodedStrings[8]);
      this.pageContext.setAttribute(encodedStrings[18], urlFactory.buildUrl());
      
      urlFactory.setParameter(encodedStrings[28], encodedStrings[20]);
      this.pageContext.setAttribute(encodedStrings[13], urlFactory.buildUrl());
      
      urlFactory.setParameter(encodedStrings[28], encodedStrings[30]);
      this.pageContext.setAttribute(encodedStrings[0], urlFactory.buildUrl());
      urlFactory.setParameter(encodedStrings[28], encodedStrings[24]);
      this.pageContext.setAttribute(encodedStrings[19], urlFactory.buildUrl());
      


      urlFactory.setParameter(encodedStrings[28], encodedStrings[24]);
      this.pageContext.setAttribute(encodedStrings[19], urlFactory.buildUrl());
      
      urlFactory.setParameter(encodedStrings[28], encodedStrings[25]);
      this.pageContext.setAttribute(encodedStrings[21], urlFactory.buildUrl());
      
      urlFactory.setParameter(encodedStrings[28], encodedStrings[2]);
      this.pageContext.setAttribute(encodedStrings[7], urlFactory.buildUrl());
      

      urlFactory.setParameter(encodedStrings[28], encodedStrings[15]);
      this.pageContext.setAttribute(encodedStrings[6], urlFactory.buildUrl());
      // This parameter is set to empty only for the last link, after all earlier links are built.
      urlFactory.setParameter(encodedStrings[5], "");
      urlFactory.setParameter(encodedStrings[28], encodedStrings[29]);
      this.pageContext.setAttribute(encodedStrings[34], urlFactory.buildUrl());
      
      return 1;
    }
    catch (Throwable e)
    {
      // Catching Throwable means missing attributes, failed casts and builder errors are all
      // logged through AbstractLogger and rethrown as JspTagException. Its message is the prefix
      // text followed by the cause's message, which string concatenation prints as "null" when the
      // cause has none.
      AbstractLogger.getInstance().logException(0, e);
      throw new JspTagException(encodedStrings[17] + e.getMessage());
    }
  }
  
  /**
   * Turns a literal into the char array that xorToString rewrites in place. A one-character
   * literal first has its char XORed with 0x7C, and xorToString then XORs that position with '8'.
   */
  private static char[] toXorChars(String key)
  {
    char[] keyArray = key.toCharArray();
    if (keyArray.length < 2) {
      keyArray[0] = ((char)(keyArray[0] ^ 0x7C));
    }
    return keyArray;
  }
  
  // Decodes a string masked with a repeating five-character XOR key.
  private static String xorToString(char[] s) {
    // The key character comes from i % 5, so index 7 uses the third key value (0x1E) and index 9
    // uses the fifth (0x7C).
    int len = s.length;
    
    for (int i = 0; i < len; i++)
    {
      switch (i % 5)
      {
      case 0: 
        s[i] = ((char)(s[i] ^ '8'));
        break;
      case 1: 
        s[i] = ((char)(s[i] ^ 'T'));
        break;
      case 2: 
        s[i] = ((char)(s[i] ^ 0x1E));
        break;
      case 3: 
        s[i] = ((char)(s[i] ^ 0x1E));
        break;
      default: 
        s[i] = ((char)(s[i] ^ 0x7C));
      }
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return new String(s).intern();
  }
}
