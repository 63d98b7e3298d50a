/*
 * Escapes the tag's body for use in a JavaScript string. The body is buffered, then passed through
 * JsStringEscaper.escapeStream into the enclosing writer. Errors become a JspTagException whose
 * message starts with a fixed prefix.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.JsStringEscaper;

import java.io.BufferedReader;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class JsEscapeTag extends BodyTagSupport
{
    // XOR keys used by decode(), cycled by character position
    private static final int flags[] = {
        29, 103, 112, 4, 21
    };

    private static String strings = decode(encodeChars(""));

    public JsEscapeTag()
    {
    }

    public int doStartTag()
        throws JspException
    {
        // Returns EVAL_BODY_BUFFERED, so the body is collected into BodyContent instead of going
        // straight to the page.
        return 2;
    }

    public int doAfterBody()
        throws JspTagException
    {
        BodyContent bodycontent = getBodyContent();
        try
        {
            // Writes to getPreviousOut(), the writer outside this tag, so only the escaped text
            // reaches the page.
            JsStringEscaper.escapeStream(new BufferedReader(bodycontent.getReader()), getPreviousOut());
        }
        catch(Exception exception)
        {
            throw new JspTagException(strings + exception.getMessage());
        }
        // Returns SKIP_BODY, so the body is evaluated only once.
        return 0;
    }

    private static char[] encodeChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= '\025';
        return ac;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char ac[])
    {
        int j = ac.length;
        for(int l = 0; l < j;)
        {
            int i = j;
            ac[l] ^= flags[l % flags.length];
            l++;
            j = i;
        }

        return String.valueOf(ac).intern();
    }

}
