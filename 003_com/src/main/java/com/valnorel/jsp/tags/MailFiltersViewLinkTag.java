/*
 * Emits one link. doStartTag builds a SessionUrlEncoder aimed at MailServlet.servletName, sets a
 * single parameter from the static strings table, prints the encoder's URL straight to the page
 * output, and skips the tag body. The table is filled once, at class load, through stringToChars
 * and xorDecode.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class MailFiltersViewLinkTag extends javax.servlet.jsp.tagext.TagSupport
{
	  /**
	   * doStartTag passes indexes 0 and 2 to setParam, and index 1 prefixes the error message. All
	   * entries are decoded in the static initializer, before any tag instance runs.
	   */
	  private static String[] strings = new String[]{
	      xorDecode(stringToChars("")),
	      xorDecode(stringToChars("")),
	      xorDecode(stringToChars(""))
	    };
	
	//----------------------------------------------------------------------
	// doStartTag

	public int doStartTag() throws JspException
	{
		try
		{
			com.welrelor.freedom.web.SessionUrlEncoder encoder = new com.welrelor.freedom.web.SessionUrlEncoder(this,pageContext);
			encoder.setTarget(com.welrelor.freedom.web.MailServlet.servletName);
			encoder.reset();
			encoder.setParam(strings[0],strings[2]);
			pageContext.getOut().print(encoder.toUrl());
		}
		catch (Exception e)
		{
			// Any failure, including one from printing, is logged first. It is then rethrown as
			// JspTagException, carrying strings[1] followed by the cause's message.
			com.welrelor.util.AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(strings[1]+e.getMessage());
		}
		return javax.servlet.jsp.tagext.Tag.SKIP_BODY;
	}

	//----------------------------------------------------------------------
	// doEndTag

	public int doEndTag()
	{
		// EVAL_PAGE lets the rest of the JSP run after the tag.
		return javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
	}

	  /**
	   * A one-character array also has its char XORed with 16, so after xorDecode it carries 16
	   * and 65 combined, which is XOR 81. Longer arrays come back unchanged.
	   */
	  private static char[] stringToChars(String s) {
		    char[] cArray = (char[]) s.toCharArray();

		    if (cArray.length < 2) {
		      cArray[0] = (char) (cArray[0] ^ 16);
		    }
		    return cArray;
		  }
		  
		  /**
		   * Decodes in place. Each char is XORed with a key picked by its index modulo 5; for
		   * example, index 7 gives 7 % 5 = 2 and key 82. Running the same keys again restores the
		   * input, and the result is interned.
		   */
		  private static String xorDecode(char[] encCharsArray) {
		    int index = 0;
		    int limit;
		    for (limit = encCharsArray.length; index < limit; index++) {
		      char c = encCharsArray[index];

		      int key = 0;
		      switch (index % 5) {
		      case 0:
		        key = 65;
		        break;
		      case 1:
		        key = 113;
		        break;
		      case 2:
		        key = 82;
		        break;
		      case 3:
		        key = 39;
		        break;
		      default:
		        key = 16;
		        break;
		      }
		      c = (char) (c ^ key);
		      encCharsArray[index] = c;
		    }
		    return new String(encCharsArray).intern();
		  }
}
