/*
 * Loops over the value that BpathGetter resolves from bpath and exposes each element in page scope
 * under the out name, along with a zero-based counter. doStartTag builds an Iterator and exposes
 * the first element. doAfterBody flushes the buffered body, clears BpathGetter's page cache and
 * exposes the next element. doEndTag removes both attributes. The iterator and counter are handler
 * state shared across these calls, so the calls must come in that order.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ArrayIterator;
import com.welrelor.util.EnumerationIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * ForEachTag iteares through the items set in the bpath attribute and exposes each
 * item via the out attribute.
 */

public class ForEachTag extends BodyTagSupport {

    /**
     * Built in doStartTag from the resolved value and advanced by outItem on each pass.
     */
    private Iterator iterator;
    /**
     * Next value stored as the counter attribute. It starts at 0 and rises by one per element.
     */
    private int counter;
    private String bpath;
    private String outName;

    private void reset(){
        iterator = null;
        counter = 0;
        bpath = null;
        outName = null;
    }
    
    public void setBpath( String bpath ) {
        this.bpath = bpath;
    }
    
    public void setOut( String outName ) {
        this.outName = outName;
    }

    public int doStartTag() throws JspException {
        Object o;
        // Read once, so every branch below sees the same value. When it is true no branch returns,
        // and every type reaches the throw at the end.
        boolean flag = BpathGetter.flag;
        try {
            o = BpathGetter.get( pageContext, bpath );
            // A null value is not an error: the body is skipped and nothing is exposed.
            if ( o == null ) {
                return SKIP_BODY;
            }
            if( o instanceof Iterator ) {
                iterator = (Iterator)o;
                if(!flag) return outItem();
            }
            if ( o instanceof Enumeration ) {
                iterator = new EnumerationIterator( (Enumeration)o );
                if(!flag) return outItem();
            }
            if ( o instanceof Collection ) {
                iterator = ((Collection)o).iterator();
                if(!flag) return outItem();
            }
            if ( o instanceof Map ) {
                iterator = ((Map)o).values().iterator();
                if(!flag) return outItem();
            }
            // Primitive arrays other than long[] and int[] match no branch and fall through to the
            // error.
            if ( o instanceof Object[] ) {
                iterator = new ArrayIterator( (Object[])o );
                if(!flag) return outItem();
            }
            if ( o instanceof long[] ) {
                iterator = new ArrayIterator( (long[])o );
                if(!flag) return outItem();
            }
            if ( o instanceof int[] ) {
                iterator = new ArrayIterator( (int[])o );
                if(!flag) return outItem();
            }
            // The message carries the bpath and the runtime class name of the unmatched value.
            throw new Exception(decodedStrings[2] + bpath + decodedStrings[3] + o.getClass().getName() );
        } catch ( Throwable t ) {
            AbstractLogger.getInstance().logException(0,t);
            throw new JspTagException(decodedStrings[1] + t.getMessage());
        }
    }

    private int outItem() throws Exception{
        if( iterator.hasNext() ) {
            Object item = iterator.next();
            // Two-argument setAttribute uses page scope. The counter is stored before it is
            // incremented, so items a, b and c get 0, 1 and 2.
            pageContext.setAttribute( decodedStrings[0], new Integer( counter++ ));
            pageContext.setAttribute( outName, item, PageContext.PAGE_SCOPE );
            // EVAL_BODY_TAG has the same value as EVAL_BODY_BUFFERED and EVAL_BODY_AGAIN, so the
            // first pass is buffered and later passes repeat.
            return EVAL_BODY_TAG;
        }
        return SKIP_BODY;
    }
    
    public int doAfterBody() throws JspTagException {
        BodyContent body = getBodyContent();
        
        try {
            // send the output
            body.writeOut( getPreviousOut() );
        } catch ( IOException e ) {
            throw new JspTagException(decodedStrings[1]+e.getMessage());
        }
       
        // Clearing stops a pass's output from being written again on the next pass.
        body.clearBody();
        BpathGetter.clearCache(pageContext);
        try {
            return outItem();
        } catch (Throwable e) {
            AbstractLogger.getInstance().logException(0,e);
            throw new JspTagException(decodedStrings[1]+e.getMessage());
        }
   }

    public int doEndTag() throws JspException {
        
        // Both attributes are removed so the last item and counter do not remain visible after the
        // loop.
        pageContext.removeAttribute( decodedStrings[0], PageContext.PAGE_SCOPE );
        pageContext.removeAttribute( outName, PageContext.PAGE_SCOPE );
        reset();
        return super.doEndTag();
    }
    
    private static String [] decodedStrings = //not referenced from out side
    {
    decodeXor(toXorChars("")),
    decodeXor(toXorChars("")),
    decodeXor(toXorChars("")),
    decodeXor(toXorChars(""))
    };

    private static char [] toXorChars(String str){
      char [] chars = str.toCharArray();
      if (chars.length < 2){
         chars[0] ^= 0x58;
      }
      return chars;
    }
    private static String decodeXor(char [] chars) {
       final char xorkey [] = {0x6c, 0x2c, 0x3d, 0x1d, 0x58};
       char [] data = new char [ chars.length ];
       int k=0, i =chars.length;   
       for (;k < i ; k++){
           data[k] = (char)(chars[k] ^ xorkey[k % xorkey.length]);
       }
       return (new String( data)).intern();
   }
}
