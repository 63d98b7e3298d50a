/*
 * Page bean for one resource-user record. setPageContext points a SessionUrlEncoder at
 * ResourceServlet and stores three general action URLs, and setSourceBean adds URLs built from the
 * record's id plus a flag for id 0. The encoder is shared, so setSourceBean must follow
 * setPageContext; its last URL is built after clearParams against CalendarServlet. getAll queries
 * the runtime service for records using the current user key.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.ResourceServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;

import javax.servlet.jsp.PageContext;

public class ResourceUserBean
  extends DynamicBean
  implements PropertyDecorated
{
  protected SessionUrlEncoder reqparams;
  protected ResourceUserDatum md;
  private static String[] strings = {
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")) };
  
  public Object getPropertyDecoratedObject()
  {
    return this.md;
  }
  
  @Override
  public void setPageContext(PageContext pageContext)
    throws Exception
  {
    super.setPageContext(pageContext);
    this.reqparams = new SessionUrlEncoder(this.pageContext);
    this.reqparams.selectParam(ResourceServlet.paramNames);
    this.reqparams.setBaseUrl(ResourceServlet.servletName);
    this.reqparams.setParam(strings[10], strings[14]);
    put(strings[15], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[13]);
    put(strings[17], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[12]);
    put(strings[16], this.reqparams.toUrl());
  }
  
  public void setSourceBean(ResourceUserDatum md)
    throws Exception
  {
    this.md = md;
    // Stores whether the record id is exactly 0.
    put(strings[6], md.getId() == 0L);
    // The id set here stays in the next three URLs, which differ only in action value.
    this.reqparams.setParam(strings[2], Long.toString(md.getId()));
    this.reqparams.setParam(strings[10], strings[9]);
    put(strings[11], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[8]);
    put(strings[1], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[5]);
    put(strings[4], this.reqparams.toUrl());
    // Called before switching base URL, so the calendar link is built from the two parameters set
    // next rather than the ResourceServlet ones above.
    this.reqparams.clearParams();
    this.reqparams.setBaseUrl(CalendarServlet.servletName);
    this.reqparams.setParam(strings[10], strings[3]);
    this.reqparams.setParam(strings[7], Long.toString(md.getId()));
    put(strings[0], this.reqparams.toUrl());
  }
  
  public ResourceUserDatum[] getAll()
    throws Exception
  {
    // Casts the query result to an array; a result of another type throws ClassCastException.
    return (ResourceUserDatum[])(ResourceUserDatum[])RuntimeState.getService().query(strings[19], strings[18], getUserKey());
  }
  
  private static char[] toScrambledChars(String str)
  {
    char[] c = str.toCharArray();
    if (c.length < 2) {
      // A single-char input gets an extra XOR with 0x1E before decodeString.
      c[0] = ((char)(c[0] ^ 0x1E));
    }
    return c;
  }
  
  // XORs each char with a rotating five-value key
  private static String decodeString(char[] str)
  {
    char[] s = str;
    // Keys by i % 5 are 17, 25, 54, 97, 30; for example index 6 gives 6 % 5 = 1, so key 25.
    for (int i = 0; i < s.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 17;
        break;
      case 1:
        key = 25;
        break;
      case 2:
        key = 54;
        break;
      case 3:
        key = 97;
        break;
      default:
        key = 30;
        break;
      }
      s[i] = ((char)(s[i] ^ key));
    }
    return new String(s).intern();
  }
}
