/*
 * Backs an auto-responder settings page. setPageContext builds a MailServlet URL with one action
 * parameter and stores it. setSourceBean then keeps the settings object and stores a second URL
 * from the same encoder with that parameter changed. The settings object is what
 * getPropertyDecoratedObject returns for the PropertyDecorated interface. setPageContext must run
 * before setSourceBean, which uses the encoder it creates.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.AutoResponderSettings;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;

import javax.servlet.jsp.PageContext;

public class AutoResponderBean extends DynamicBean implements PropertyDecorated
{
	protected SessionUrlEncoder reqparams;
	private AutoResponderSettings as;

	/**
	 * Null until setSourceBean has been called.
	 */
	public Object getPropertyDecoratedObject() {
		return as;
	}
	
	@Override
	public void setPageContext ( PageContext page ) throws Exception {
		super.setPageContext(page);
		reqparams = new SessionUrlEncoder ( pageContext );
		// Clears any parameters before the servlet is set, so the first URL carries just the one
		// action parameter.
		reqparams.reset();
		reqparams.setServlet(MailServlet.servletName);		
		reqparams.setParameter(encodedStrings[0], encodedStrings[3]);		
		put (encodedStrings[4],reqparams.getUrl());
	}	
	
	public void setSourceBean ( AutoResponderSettings as) throws Exception {
		
		this.as = as;
		// Overwrites the same parameter on the encoder from setPageContext, so this URL differs
		// from the first only in that value.
		reqparams.setParameter(encodedStrings[0], encodedStrings[1]);				
		put (encodedStrings[2],reqparams.getUrl());					
		
	}
  /**
   * Turns a table literal into a char array; when it has fewer than two chars, the first char is
   * also XORed with 'e'.
   */
  private static char[] toScrambledChars(java.lang.String toScramble) 
  {
    char[] result = toScramble.toCharArray();
    if (result.length < 2) {
      result[0] ^= 'e';
    }
    return result;
  }
  
  // Reverses the XOR scrambling of the string table with a 5-byte key.
  private static java.lang.String decodeString(char[] toDecode)
  {
    // Decodes in place with a key chosen by position mod 5, and interns the result.
    char[] result = toDecode;
    int resultLength = result.length;
    
    for (int i = 0; i < resultLength; i++) {
      char c = result[i];
      
      switch (i % 5)
      {
      case 0: 
        c = (char)(c ^ 0x53);
        break;
      case 1: 
        c = (char)(c ^ 0x7D);
        break;
      case 2: 
        c = (char)(c ^ 0x66);
        break;
      case 3: 
        c = (char)(c ^ 0x76);
        break;
      default: 
        c = (char)(c ^ 0x65);
      }
      
      result[i] = c;
    }
    return new java.lang.String(result).intern();
  }

  /**
   * Parameter names, values and attribute keys, decoded once at class load and picked by index.
   */
  private static java.lang.String[] encodedStrings = {
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars(""))
              };
}
