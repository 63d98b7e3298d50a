/*
 * Buffers its body once and streams it through StringEscaper.escape into the enclosing writer.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.StringEscaper;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class JsEscapeTag
		extends BodyTagSupport
	{
	public int doAfterBody()
					throws JspTagException
		{
		BodyContent body = getBodyContent() ;
		
		try
			{
			Reader in = new BufferedReader(body.getReader()) ;
			Writer out = getPreviousOut() ;
			// The buffered text is read from the body's reader and written straight to the outer
			// writer, never back into the body.
			StringEscaper.escape(in, out) ;
			// SKIP_BODY ends the tag after one pass, so the escaped text is written only once.
			return SKIP_BODY ;
			}
		catch (Exception e)
			{
			throw new JspTagException("JsEscapeTag: " + e.getMessage()) ;
			}
		}
	
	public int doStartTag()
					throws JspException
		{
		return EVAL_BODY_BUFFERED ;
		}
	}
