/*
 * Loops over all message bundles from Messages.getAllMessages, sorted into natural order, and
 * exposes each entry's key and name as page attributes named by decodedStrings[1] and
 * decodedStrings[0]. doStartTag copies and sorts the entries and exposes the first. doAfterBody
 * writes the buffered body and exposes the next entry until none remain. doEndTag drops the
 * iterator.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.bundle.PropertiesBundle;
import com.welrelor.freedom.files.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * List of key-value by locale
 */
public class I18NListTag extends BodyTagSupport
{
    /**
     * Holds the source iterator first, then an iterator over the sorted copy, which out and
     * doAfterBody advance.
     */
    Iterator iterator;

    private void reset()
    {
        iterator = null;
    }

    public int doEndTag()
        throws JspException
    {
        reset();
        return super.doEndTag();
    }


    public int doStartTag()
        throws JspException
    {
        boolean flag = BpathGetter.flag;
        try {
            iterator = Messages.getAllMessages();

            //list
            ArrayList all = new ArrayList();
            // Entries are copied into a list so they can be sorted. Collections.sort needs them to
            // be mutually Comparable; otherwise it throws, and the catch below wraps the error.
            while (iterator.hasNext()) {
                all.add(iterator.next());
                // When BpathGetter.flag is set, only the first entry is copied.
                if(flag) break;
            }
            //arrsort
            Collections.sort(all);
            //set
            iterator = all.iterator();

            if( iterator.hasNext()) {
                out();
            }
        } catch ( Throwable t ) {
            t.printStackTrace();
            throw new JspTagException(decodedStrings[2]+ t.getMessage());
        }

        // The body is buffered and evaluated at least once even with no entries; in that case this
        // tag sets no attributes.
        return EVAL_BODY_BUFFERED;
    }
    
    private void out(){
        // Each entry must be a PropertiesBundle. The attributes are overwritten on each pass and
        // not removed at the end.
        PropertiesBundle o = (PropertiesBundle)iterator.next();
        pageContext.setAttribute( decodedStrings[1], o.getKey() );
        pageContext.setAttribute( decodedStrings[0], o.getName() ); 
    }
    public int doAfterBody()
    throws JspTagException {
    	BodyContent body = getBodyContent();
    	
	    try {
	        // send the output
	        body.writeOut( getPreviousOut() );
	    } catch ( Throwable t) {
	         throw new JspTagException(decodedStrings[2]+t.getMessage());
	    }
	   
	    body.clearBody();
	    
	    // Three entries, for example, give three body passes: doStartTag exposes the first and
	    // this method exposes the other two.
	    if( !iterator.hasNext()) {
	    	return SKIP_BODY;
	    }
	    
	    out();

        return EVAL_BODY_AGAIN;
}
    private static char [] toXorChars(String str){
       char [] chars = str.toCharArray();
       if (chars.length < 2){
          chars[0] ^= 0x6f;
       }
       return chars;
     }
     private static String decodeXor(char [] chars) {
        final char [] data = new char [ chars.length ];
        int k=0, i =chars.length;   
        for (; k < i ; k++){
          switch( k  % 5){
             case 0: data[k] = (char)(0x53 ^ chars[k]); break;
             case 1: data[k] = (char)(0x07 ^ chars[k]); break;
             case 2: data[k] = (char)(0x45 ^ chars[k]); break;
             case 3: data[k] = (char)(0x6d ^ chars[k]); break;
             default:data[k] = (char)(0x6f ^ chars[k]); break;
            }
        }
        return (new String( data)).intern();
    }
    
    private static String [] decodedStrings = //not referenced from out side
    {
    decodeXor(toXorChars("")),
    decodeXor(toXorChars("")),
    decodeXor(toXorChars(""))
    };
    
}
