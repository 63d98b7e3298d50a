/*
 * Buffers its body once, trims it, form-encodes it as UTF-8 and prints the result to the enclosing
 * writer.
 */
package com.welrelor.util.jsp.tags;

import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class UrlEncodeTag
		extends BodyTagSupport
	{
	public int doAfterBody()
					throws JspTagException
		{
		BodyContent body = getBodyContent() ;
		String url = body.getString().trim() ;
		
		try {
			// URLEncoder turns spaces into '+' and reserved characters into percent escapes, so "a
			// b&c" becomes "a+b%26c".
			url = URLEncoder.encode(url,"UTF-8");
			getPreviousOut().print(url);
			return SKIP_BODY ;
			} 
		catch (Exception e)
			{
			e.printStackTrace() ;
			throw new JspTagException("UrlEncodeTag: " + e) ;
			}
		}
	
	public int doStartTag()
					throws JspException
		{
		return EVAL_BODY_BUFFERED ;
		}
	}
