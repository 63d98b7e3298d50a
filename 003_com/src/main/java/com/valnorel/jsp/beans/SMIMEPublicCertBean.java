/*
 * Page bean for one public S/MIME certificate. setPageContext keeps only CertAdminServlet's
 * default certificate fields on the encoder, aims it at that servlet and stores four action URLs.
 * setSourceBean then adds the certificate id and stores three more. Because the encoder is shared
 * and not reset between the two calls, setSourceBean must follow setPageContext.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.FreedomSMIMEPublicCert;
import com.welrelor.freedom.web.CertAdminServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;

import javax.servlet.jsp.PageContext;

public class SMIMEPublicCertBean
  extends DynamicBean
  implements PropertyDecorated
{
  protected SessionUrlEncoder reqparams;
  protected FreedomSMIMEPublicCert cert;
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
    decodeString(toScrambledChars(""))};
  
  @Override
  public void setPageContext(PageContext pageContext)
    throws Exception
  {
    super.setPageContext(pageContext);
    this.reqparams = new SessionUrlEncoder(this.pageContext);
    // Keeps only the listed fields, so other request parameters do not reach the URLs built below.
    this.reqparams.retainParams(CertAdminServlet.defaultCertFields);
    this.reqparams.setBaseUrl(CertAdminServlet.servletName);
    this.reqparams.setParam(strings[7], strings[1]);
    put(strings[6], this.reqparams.toUrl());
    this.reqparams.setParam(strings[7], strings[3]);
    put(strings[0], this.reqparams.toUrl());
    this.reqparams.setParam(strings[7], strings[2]);
    put(strings[5], this.reqparams.toUrl());
    this.reqparams.setParam(strings[7], strings[8]);
    put(strings[4], this.reqparams.toUrl());
  }
  
  public void setSourceBean(FreedomSMIMEPublicCert cert)
    throws Exception
  {
    this.cert = cert;
    // The id is converted to text for the URL and stays set for the three URLs below, which vary
    // only in action value.
    this.reqparams.setParam(strings[15], Long.toString(cert.getID()));
    this.reqparams.setParam(strings[7], strings[14]);
    put(strings[13], this.reqparams.toUrl());
    this.reqparams.setParam(strings[7], strings[10]);
    put(strings[11], this.reqparams.toUrl());
    this.reqparams.setParam(strings[7], strings[9]);
    put(strings[12], this.reqparams.toUrl());
  }
  
  public Object getPropertyDecoratedObject()
  {
    return this.cert;
  }
  
  private static char[] toScrambledChars(String str)
  {
    char[] c = str.toCharArray();
    if (c.length < 2) {
      // A single-char input gets an extra XOR with ';' before decodeString.
      c[0] = ((char)(c[0] ^ ';'));
    }
    return c;
  }
  
  // XORs each char with a rotating five-value key
  private static String decodeString(char[] str)
  {
    char[] s = str;
    // Keys by i % 5 are 101, 13, 33, 80, 59; for example index 3 uses 80 and index 8 also uses 80.
    for (int i = 0; i < s.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 101;
        break;
      case 1:
        key = 13;
        break;
      case 2:
        key = 33;
        break;
      case 3:
        key = 80;
        break;
      default:
        key = 59;
        break;
      }
      s[i] = ((char)(s[i] ^ key));
    }
    return new String(s).intern();
  }
}
