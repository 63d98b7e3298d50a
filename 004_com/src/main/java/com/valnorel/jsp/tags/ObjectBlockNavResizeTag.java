/*
 * Prints a paging URL for the current page. It takes a QueryUrl from request scope, temporarily
 * adds a block size and/or block start parameter, writes the URL out and removes both parameters
 * again, so the shared object is left as it was for later tags in the same request. The attribute
 * setters fill the two fields, and doEndTag clears them so a pooled handler does not carry them
 * into its next use.
 */
package com.valnorel.jsp.tags;

import com.welrelor.util.QueryUrl;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ObjectBlockNavResizeTag extends TagSupport {
    /**
     * A null field means the matching parameter is left off the printed URL.
     */
    private String blockSize;
    private String blockStart;

    private void reset() {
        blockSize = null;
        blockStart = null;
    }

    public ObjectBlockNavResizeTag() {
    }

    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }

    public void setSize(String blockSize) {
        // Values that begin with the strings[0] prefix are resolved through BpathGetter before
        // they are stored; other values are used as given.
        if( blockSize.startsWith( strings[0] ) )
            blockSize = BpathGetter.replaceBpathString( pageContext, blockSize );
        this.blockSize = blockSize;
    }

    public void setStart(String blockStart) {
        if( blockStart.startsWith( strings[0] ) )
            blockStart = BpathGetter.replaceBpathString( pageContext, blockStart );
        this.blockStart = blockStart;
    }

    /**
     * The attribute value is ignored; an empty start is stored, not null, so the start parameter
     * is still written but has no value.
     */
    public void setFirst(String dummy) {
        blockStart = "";
    }

    public void setLast(String dummy) {
        // start of the last block, never below zero
        Integer theSize = (Integer)pageContext.getAttribute(strings[1], PageContext.REQUEST_SCOPE);
        Integer theStart = (Integer)pageContext.getAttribute(strings[2], PageContext.REQUEST_SCOPE);
        // Worked example: 100 and 25 give 75; 10 and 25 give -15, which the check below raises to
        // 0.
        int start = theSize.intValue() - theStart.intValue();
        if( start < 0 )
            start = 0;
        blockStart = Integer.toString( start );
    }

    public int doStartTag() throws JspException {
        try {
            QueryUrl url = (QueryUrl)pageContext.getAttribute( strings[5], PageContext.REQUEST_SCOPE );

            // Parameters are added only for fields that an attribute setter filled.
            if( blockSize != null )    url.setParam( strings[3], blockSize );
            if( blockStart != null )    url.setParam( strings[4], blockStart );
            pageContext.getOut().print( url.toUrl() );
            // Removing both parameters after printing restores the shared request-scope URL, so
            // later tags do not inherit this link's size or start.
            url.removeParam( strings[4] );
            url.removeParam( strings[3] );
        } catch( Throwable thr ) {
            throw new WrappedThrowable( thr );
        }
        // SKIP_BODY because the tag's only output is the printed URL.
        return TagSupport.SKIP_BODY;
    }

    // Decodes an entry of the obfuscated string table.
    private static char[] toXorChars(String str) {
        char[] a = str.toCharArray();
        if (a.length < 2) {
            a[0] ^= 17;
        }
        return a;
    }

    private static String decodeXor(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; ++i) {
            switch (i % 5) {
            case 0:
                a[i] ^= 51;
                break;
            case 1:
                a[i] ^= 110;
                break;
            case 2:
                a[i] ^= 126;
                break;
            case 3:
                a[i] ^= 95;
                break;
            default:
                a[i] ^= 17;
            }
        }
        return new String(a).intern();
    }

    private static String[] strings = {
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
        };

}
