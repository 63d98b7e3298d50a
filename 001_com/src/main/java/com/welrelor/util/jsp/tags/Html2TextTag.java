/*
 * Buffers its body, converts that HTML to plain text with HtmlToText.htmlToText and writes the
 * result in place of the body, which is evaluated once.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.HtmlToText;

import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class Html2TextTag extends BodyTagSupport
{
    public int doAfterBody() throws JspTagException
    {
        BodyContent body = super.getBodyContent();

        try
        {
            String html = body.getString();
            String text = HtmlToText.htmlToText(html);
            Writer out = this.getPreviousOut();
            // Writing to the previous writer bypasses the body buffer, which is never copied out,
            // so only the converted text reaches the page.
            out.write(text);
        }catch(Exception e)
        {
      		throw new JspTagException("Html2TextTag: "+e.getMessage());
      	}
    	return SKIP_BODY;
    }

    public int doStartTag() throws JspException
    {
       return EVAL_BODY_BUFFERED;
    }
}
