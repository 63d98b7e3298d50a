/*
 * Works out the range of items shown on one page of a paged list and publishes the figures and the
 * navigation links as page and request attributes. It resolves the item type to its URL alias,
 * builds a SessionUrlBuilder for that URL and stores it in request scope so tags nested inside can
 * reuse it. The block size and start come from request attributes, URL parameters or the session,
 * and the total comes from a PagedDatumSource in the session; the end of the range is clamped to
 * that total. It sets previous and next flags and links, then strips the start and size parameters
 * from the shared builder.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.PagedDatumSource;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.QueryUrl;
import com.welrelor.util.WrappedThrowable;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ObjectBlockNavTag extends TagSupport {
    /**
     * The request-scope key under which doStartTag publishes the builder; package-visible for
     * other tags in this package.
     */
    static final String ATTRIBUTE_REQ_PARAM_BEARER =
        decodeXor( toXorChars( "" ) );
	/**
	 * Exists only between doStartTag and doEndTag; reset clears it afterwards.
	 */
	private SessionUrlBuilder reqparams;
	private static String[] strings = new String[22];

    // Decodes an entry of the obfuscated string table.
    private static char[] toXorChars(String str) {
        char[] a = str.toCharArray();
        if (a.length < 2) {
            a[0] ^= 44;
        }
        return a;
    }

    private static String decodeXor(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; ++i) {
            switch (i % 5) {
            case 0:
                a[i] ^= 12;
                break;
            case 1:
                a[i] ^= 100;
                break;
            case 2:
                a[i] ^= 74;
                break;
            case 3:
                a[i] ^= 60;
                break;
            default:
                a[i] ^= 44;
            }
        }
        return new String(a).intern();
    }

	static {
		strings[0] = decodeXor( toXorChars( "" ) );
		strings[1] = decodeXor( toXorChars( "" ) );
		strings[2] = decodeXor( toXorChars( "" ) );
		strings[3] = decodeXor( toXorChars( "" ) );
		strings[4] = decodeXor( toXorChars( "" ) );
		strings[5] = decodeXor( toXorChars( "" ) );
		strings[6] = decodeXor( toXorChars( "" ) );
		strings[7] = decodeXor( toXorChars( "" ) );
		strings[8] = decodeXor( toXorChars( "" ) );
		strings[9] = decodeXor( toXorChars( "" ) );
		strings[10] = decodeXor( toXorChars( "" ) );
		strings[11] = decodeXor( toXorChars( "" ) );
		strings[12] = decodeXor( toXorChars( "" ) );
		strings[13] = decodeXor( toXorChars( "" ) );
		strings[14] = decodeXor( toXorChars( "" ) );
		strings[15] = decodeXor( toXorChars( "" ) );
		strings[16] = decodeXor( toXorChars( "" ) );
		strings[17] = decodeXor( toXorChars( "" ) );
		strings[18] = decodeXor( toXorChars( "" ) );
		strings[19] = decodeXor( toXorChars( "" ) );
		strings[20] = decodeXor( toXorChars( "" ) );
		strings[21] = decodeXor( toXorChars( "" ) );
	}
	

	public ObjectBlockNavTag() {
	}

	private void reset() {
		reqparams = null;
	}


	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}


	public int doStartTag() throws JspException {
		try {
			String type = (String)pageContext.findAttribute(strings[16]);
			int typeIndex = DatumFactory.indexOfType( type );
			// Converts the type name to an index, then uses the index to get the alias that
			// becomes the URL target and to look up the parameter paths retained below.
			type = DatumFactory.getAlias( typeIndex );
			reqparams = new SessionUrlBuilder( this, pageContext );
			pageContext.setAttribute( ATTRIBUTE_REQ_PARAM_BEARER, reqparams, PageContext.REQUEST_SCOPE );
			reqparams.setUrl( type );
			// Read before retainOnly so that this parameter can be put back if retainOnly drops
			// it.
			String oldPage = reqparams.getParam(strings[1]);
			reqparams.getParam(strings[18]);
			// Keeps only the parameters listed for this type's paths.
			reqparams.retainOnly( DatumFactory.getPaths( typeIndex ) );
			if( oldPage != null )
				reqparams.setParam(strings[1], oldPage);
			int theSize = getSize( pageContext.getSession() );
			int theStart = getStart();
			// Worked example: start 50, size 25 and total 60 give 75, clamped to 60, so 10 items
			// are displayed, the 1-based start is 51, next is false and previous is true.
			int edgeshift = theStart + theSize;
			
			int numPages = ((PagedDatumSource) pageContext.getSession().getAttribute( strings[6] )).getTotalCount();
			if (edgeshift > numPages) {
				edgeshift = numPages;
			}
			// theStart - theEnd: Displayed range
			int theEnd = edgeshift;
			
			int pagesDisplayed = theEnd - theStart;
			// Converts the 0-based start to a 1-based one for display, and shows 0 when nothing is
			// displayed, so an empty list reads 0 to 0.
			int userexpectedStart = (pagesDisplayed == 0 ? 0 : theStart + 1);
			pageContext.setAttribute( strings[2], new Integer(userexpectedStart) );
			pageContext.setAttribute( strings[17], new Integer( theEnd ) );
			pageContext.setAttribute( strings[7], new Integer(numPages), PageContext.REQUEST_SCOPE );
			pageContext.setAttribute( strings[15], new Integer(theSize), PageContext.REQUEST_SCOPE );
			pageContext.setAttribute( strings[13], new Integer(pagesDisplayed) );
			pageContext.setAttribute( strings[10], new Boolean( theEnd < numPages ) );
			pageContext.setAttribute( strings[12], new Boolean( theStart > 0 ) );
			// The previous block starts one size earlier, floored at 0; for example, start 10 and
			// size 25 give 0.
			int edgeshiftback = theStart - theSize;
			if( edgeshiftback < 0 )	edgeshiftback = 0;
            String mode = (String)pageContext.findAttribute(strings[8]);
            if (mode == null) {
                mode = strings[11];
            }
            reqparams.setParam(strings[18], mode);
            Datum wrapped = (Datum)pageContext.findAttribute(strings[3]);
            if (wrapped != null) {
                reqparams.setParam(strings[9], Long.toString(wrapped.getId()));
            }
            reqparams.setParam(strings[4], Integer.toString(edgeshiftback));
            pageContext.setAttribute( strings[0], reqparams.toUrl() );
            // The next link is not clamped to the total: start 50 and size 25 give 75 even when
            // only 60 exist, so pages should rely on the flag set above.
            reqparams.setParam(strings[4], Integer.toString(theStart + theSize));
            pageContext.setAttribute(strings[14], reqparams.toUrl());
            // Strips start and size from the shared builder so that nested tags building links
            // from it do not inherit them.
            reqparams.removeParam(strings[4]);
			reqparams.removeParam(strings[5]);
		} catch (Throwable thr) {
			throw new WrappedThrowable( thr );
		}
		return TagSupport.EVAL_BODY_INCLUDE;
	}
	
	
	/**
	 * Order of sources: the URL parameter is ignored when the strings[19] request attribute is
	 * present and ThemeResTag.resourceFlag is 0; otherwise the session value is the fallback, and
	 * 25 is the default. A non-numeric value throws NumberFormatException, which doStartTag wraps.
	 */
	private int getSize( HttpSession session ) throws Exception {
		String theSize;
		if( pageContext.getRequest().getAttribute( strings[19] ) != null && ThemeResTag.resourceFlag == 0 )
			theSize = null;
		else
			theSize = reqparams.getParam(strings[5]);
		
		if( theSize == null )
			theSize = BaseServlet.getSessionString(session, strings[20]);
		if( theSize == null )
			return 25;
		return Integer.parseInt( theSize );
	}
	
	
	/**
	 * An Integer request attribute takes priority; otherwise the strings[19] request attribute
	 * forces 0, and without either the URL parameter is parsed, defaulting to 0.
	 */
	private int getStart() {
		Integer attributeStart = (Integer)pageContext.getRequest().getAttribute( strings[21] );
		if( attributeStart != null )	return attributeStart.intValue();
		
		if( pageContext.getRequest().getAttribute( strings[19] ) != null )	return 0;
		String theStart = reqparams.getParam(strings[4]);
		if( theStart == null )	return 0;
		return( Integer.parseInt( theStart ) );
	}

	
	/**
	 * Returns null outside doStartTag and doEndTag, because reset clears the builder at the end
	 * tag.
	 */
	QueryUrl getRequestParameterBearer() {
		return reqparams;
	}
	
}
