/*
 * A tag without a body that prints DispatchServlet.basePath, passed through
 * StringUtils.nullToEmpty, to the page output.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.DispatchServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Outputs version specific string for resource links.
 */
public class ResVersionTag extends TagSupport
	{
	public int doStartTag() throws JspException
	    {
	    try
			{
			// The page's current writer, which may be a body buffer when this tag is nested inside
			// a body tag.
			JspWriter out=pageContext.getOut();		//servlet writer
			out.print(StringUtils.nullToEmpty(DispatchServlet.basePath));
			return SKIP_BODY;
		    }
	    catch(Exception e)
			{
			AbstractLogger.getInstance().logErrorAt(0, e);
			// Any failure, such as an IOException from the writer, is logged at level 0. It is
			// then rethrown as a JspTagException whose message is errorPrefix followed by the
			// original message, so the page's error handling takes over.
			throw new JspTagException(errorPrefix + e.getMessage());
		    }
	    }
       /**
        * A static field built by decode when the class is initialised, before any tag instance
        * runs.
        */
       private static String errorPrefix = decode(xorChars(""));
       private static char[] xorChars(String s){
           char[] chars = s.toCharArray();
           if(chars.length < 2){
               chars[0] = (char)(chars[0] ^ 1);
           }
           return chars;
       } // End of the xorChars method

       private static String decode(char[] buf) {
           int length = buf.length;
           for (int i = 0; i < length; i++) {
               int key;
               switch (i % 5) {
                   case 0: key = 102; break;
                   case 1: key = 91; break;
                   case 2: key = 13; break;
                   case 3: key = 3; break;
                   default: key = 1; break;
               }
               buf[i] = (char)(buf[i] ^ key);
           }
           return new String(buf).intern();
       }
    }
