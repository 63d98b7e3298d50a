package com.welrelor.util.jsp.tags;

import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * HtmlTag outputs the HTML encoded value defined by the bpath attribute or the default 
 * attribute if the bpath is null or reference a string with length of 0.
 * Attributes:
 * text     : Text to display
 * bpath    : BPath expression to pull the text from
 * default  : Optional default to display if text or bpath is null or ""
 */
public class HtmlTag extends TagSupport {
    
    String text;
    String def;
    String bpath;
    boolean convertDefault = true;

    private void reset(){
        text = null;
        def = null;
        convertDefault = false;
    }
    
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }

    public void setText( String text ) {
        this.text = text;
    }
    
    public void setBpath( String bpath ) {
        this.bpath = bpath;
    }
    
    public void setDefault( String def ) {
        this.def = def;
        convertDefault = true;
    }
    
    public void setConvertdefault( String v ) {
        convertDefault = Boolean.valueOf(v).booleanValue();
    }
    
    public int doStartTag() throws JspException {
        try {
            if ( bpath != null ) {
                Object bpathVal = BpathGetter.get(pageContext, bpath, def);
                text = bpathVal.toString();
            }
            if ( text == null || text.length() == 0 ) {
                if ( !convertDefault ) {
                    // empty values will not be converted to entity refs
                    return SKIP_BODY;
                }
                // If no default was supplied take the text which is probably ""
                if ( def != null ) {
                    text = def;
                }
            }

            JspWriter out = pageContext.getOut();
            out.print( TextUtils.encodeHtml( text ));

            return SKIP_BODY;
        } catch ( Exception e ) {
            e.printStackTrace();
            throw new JspException(decoded+e);
        }
    }
    
    private static String decoded = decodeXor(toXorChars(""));
    private static char [] toXorChars(String str){
        char [] chars = str.toCharArray();
        if (chars.length < 2){
            chars[0] ^= 0x28;
        }
        return chars;
    }
    private static String decodeXor(char [] chars) {
        char xorkey [] = {0x21, 0x15, 0x05, 0x2e, 0x28};
        char [] data = new char [ chars.length ];
        
        for (int i=chars.length, k=0; k < i ; k++){
            data[k] = (char)(chars[k] ^ xorkey [k % xorkey.length]);
        }
        return (new String(data)).intern();
    }
    
}
