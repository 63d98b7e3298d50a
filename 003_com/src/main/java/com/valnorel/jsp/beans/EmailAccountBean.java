/*
 * When given the page context, publishes three mail servlet URLs in its map that differ only in
 * the value of one parameter. One encoder is reused: it is cleared, its path is set, and the same
 * parameter is overwritten before each getUrl call.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;

import javax.servlet.jsp.PageContext;

public class EmailAccountBean extends DynamicBean
{
	protected SessionUrlEncoder reqparams;

	@Override
	public void setPageContext(PageContext aPageContext)
  		throws Exception
  	{
		super.setPageContext(aPageContext);

		// A new encoder is created on every setPageContext call and kept in reqparams.
		reqparams = new SessionUrlEncoder(pageContext);

		// Cleared before the path and parameter are set, so each URL is built only from what is
		// set below.
		reqparams.clear();
		reqparams.setPath(MailServlet.servletName);
		reqparams.setParameter(lookupKeys[0], lookupKeys[6]);
		
		// The URL is read immediately after each setParameter, so each map entry captures the
		// parameter value set just before it.
		put(lookupKeys[4], reqparams.getUrl());
      
		// The same key, lookupKeys[0], is set again with a new value for the second URL.
		reqparams.setParameter(lookupKeys[0], lookupKeys[3]);
		put(lookupKeys[2], reqparams.getUrl());
      
		reqparams.setParameter(lookupKeys[0], lookupKeys[5]);
		put(lookupKeys[1], reqparams.getUrl());
	}

    private static char[] toScrambledChars(String in)
    {
      char[] out = in.toCharArray();

      if (out.length < 2)
      {
        out[0] = (char)(out[0] ^ 0x7C);
      }
      return out;
    }
  
    // XOR-decodes a key with a repeating five-value mask
    private static String decodeString(char[] in)
    {
      // Position i uses mask value i % 5, so index 1 uses 0x6.
      for(int i=0, j=in.length; i<j; ++i)
      {
        switch(i % 5)
          {
          case 0: in[i] = (char)(in[i] ^ 0x5F); break;
          case 1: in[i] = (char)(in[i] ^ 0x6); break;
          case 2: in[i] = (char)(in[i] ^ 0x3B); break;
          case 3: in[i] = (char)(in[i] ^ 0x2); break;
          default:in[i] = (char)(in[i] ^ 0x7C); break;
          }
      }
      return new String(in).intern();
    }
  
	private static String[] lookupKeys = {
		decodeString(toScrambledChars("")), 
		decodeString(toScrambledChars("")), 
		decodeString(toScrambledChars("")), 
		decodeString(toScrambledChars("")), 
		decodeString(toScrambledChars("")), 
		decodeString(toScrambledChars("")), 
		decodeString(toScrambledChars(""))
		};
  }
