/*
 * Page bean for S/MIME domain certificates. setPageContext clears the encoder's parameters, points
 * it at CaCertServlet and stores ten action URLs in the DynamicBean property map. setSourceBean
 * only records the certificate, which getPropertyDecoratedObject returns for property lookups, and
 * adds no URLs. getCerts fetches the current user's full certificates from FullCertService and
 * returns the map's values.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.service.FullCertService;
import com.welrelor.freedom.web.CaCertServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;
import com.welrelor.util.WrappedException2;

import java.util.Collection;

import javax.servlet.jsp.PageContext;

public class SMIMEDomainFullCertBean
  extends DynamicBean
  implements PropertyDecorated
{
  protected SessionUrlEncoder reqparams;
  protected FreedomSMIMEFullCert cert;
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
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")) };
  
  @Override
  public void setPageContext(PageContext pageContext)
    throws Exception
  {
    super.setPageContext(pageContext);
    this.reqparams = new SessionUrlEncoder(this.pageContext);
    // Runs before any setParam; every URL below then differs from the others only in the value
    // given to strings[10], since each step overwrites that same parameter.
    this.reqparams.clearParams();
    this.reqparams.setBaseUrl(CaCertServlet.servletName);
    this.reqparams.setParam(strings[10], strings[20]);
    put(strings[17], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[13]);
    put(strings[9], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[11]);
    put(strings[6], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[4]);
    put(strings[16], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[8]);
    put(strings[18], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[5]);
    put(strings[14], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[15]);
    put(strings[2], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[19]);
    put(strings[0], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[3]);
    put(strings[12], this.reqparams.toUrl());
    this.reqparams.setParam(strings[10], strings[7]);
    put(strings[1], this.reqparams.toUrl());
  }
  
  public void setSourceBean(FreedomSMIMEFullCert cert)
    throws Exception
  {
    this.cert = cert;
  }
  
  public Object getPropertyDecoratedObject()
  {
    return this.cert;
  }
  
  /**
   * Any failure, Errors included, is rethrown wrapped in WrappedException2, so the method needs no
   * throws clause.
   */
  public Collection getCerts()
  {
    try
    {
      return FullCertService.instance.getFullCerts(getUserKey()).values();
    }
    catch (Throwable e)
    {
      throw new WrappedException2(e);
    }
  }
  
  private static char[] toScrambledChars(String str)
  {
    char[] c = str.toCharArray();
    // A single-char input gets an extra XOR with '0' before decodeString.
    if (c.length < 2) {
      c[0] = ((char)(c[0] ^ '0'));
    }
    return c;
  }
  
  // XORs each char with a rotating five-value key
  private static String decodeString(char[] str)
  {
    char[] s = str;
    // Keys by i % 5 are 27, 113, 124, 40, 48; for example index 4 uses 48 and index 5 wraps back
    // to 27.
    for (int i = 0; i < s.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 27;
        break;
      case 1:
        key = 113;
        break;
      case 2:
        key = 124;
        break;
      case 3:
        key = 40;
        break;
      default:
        key = 48;
        break;
      }
      s[i] = ((char)(s[i] ^ key));
    }
    return new String(s).intern();
  }
}
