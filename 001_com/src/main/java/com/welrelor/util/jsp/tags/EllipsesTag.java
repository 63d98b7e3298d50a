/*
 * Prints the text attribute cut to at most maxLen characters, with "..." appended when it is cut,
 * and skips any body.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class EllipsesTag extends TagSupport
{
    int maxchar;
    String text;
    
    public int doStartTag() throws JspException
    {
       try{
            // A missing text attribute throws here, and that is rethrown as a JspException.
            int len = text.length();
            String s;
            // Example: maxLen 5 and "abcdefgh" print "abcde...". Text of exactly maxLen characters
            // also gets the dots, since only shorter text passes unchanged.
            if (len < maxchar) s = text;
            else s = text.substring(0,maxchar)+"...";
            super.pageContext.getOut().print(s);
            return SKIP_BODY;
       }catch(Exception e){
          e.printStackTrace();
          throw new JspException("EllipsesTag: "+e);
       }
    }

    public void setMaxLen(Integer value)
    {
       this.maxchar = value.intValue();
       // Negative lengths are clamped to 0, which turns any text, even empty text, into just
       // "...".
       if (this.maxchar < 0) this.maxchar = 0;
    }

    public void setText(String s)
    {
       this.text = s;
    }

    public int doEndTag() throws JspException
    {
       reset();
       return super.doEndTag();
    }
   
    private void reset()
    {
       //put any fields back into an initial state
       text = null;
       maxchar = 0;
      
    }

}
