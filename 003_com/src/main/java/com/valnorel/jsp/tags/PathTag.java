/*
 * Body tag that shows a breadcrumb: it collects a datum and its ancestors, then evaluates the body
 * once per element, from the highest ancestor below the root down to the starting datum.
 * doStartTag fills a Stack (an optional item first, then the datum and its parents through
 * getAParent, the RootDatum excluded), builds one SessionUrlEncoder for the group found in scope,
 * and calls outItem for the first element. Each doAfterBody flushes and clears the buffered body
 * and calls outItem again until the stack is empty. doEndTag calls reset so a reused handler
 * starts with an empty stack.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class PathTag extends BodyTagSupport {

	/**
	 * The top of the stack is the next element shown, so the last datum pushed is emitted first.
	 */
	private Stack path = new Stack();
	private SessionUrlEncoder rpb;
	/**
	 * Stays true until outItem has emitted one element; it selects the first link's action value
	 * and is exposed to the body.
	 */
	private boolean first=true;
	private String groupName;
	/**
	 * reset leaves this flag as it is.
	 */
	private boolean linkAll;

	private void reset(){

		groupName = null;
		path.clear();
		rpb = null;
		first = true;

	}//reset

   private static String[] texts =
{
	xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))};
public PathTag () {
	super();
}

/**
 * Only a case-insensitive match with texts[0] sets linkAll; any other value leaves it unchanged,
 * and null throws NullPointerException.
 */
public void setLinkAll(String s){
	if (s.equalsIgnoreCase(texts[0]))
		linkAll=true;
}

public int doEndTag()throws JspException{
	reset();
	return super.doEndTag();
}

public int doStartTag() throws JspException{
	boolean devMode = ThemeResTag.devMode;

	try{


		// findAttribute searches page, request, session and application scope in that order.
		Object item = pageContext.findAttribute(texts[11]);
		Datum obj = (Datum) pageContext.findAttribute(texts[12]);

		// The item is pushed before the chain, so it comes off the stack last, after the starting
		// datum.
		if ( item != null && item instanceof Datum )
			path.push ( (Datum) item);

		while ( obj != null ) {
			// The root itself is never pushed, so the breadcrumb starts below it.
			if ( obj instanceof RootDatum) break;
			path.push( obj);
			obj = obj.getAParent();
			if( devMode ) break;
		}


		groupName = (String) pageContext.findAttribute(texts[13]);


		// Get index of this group
		int ix = DatumFactory.indexOfName(groupName);

		rpb = new SessionUrlEncoder(this,pageContext);

		// The group's icon name serves as the URL base path, and its fields are added once to the
		// encoder that every later link reuses.
		rpb.setBasePath(DatumFactory.getIconName(ix));
		rpb.addFields(DatumFactory.getFields(ix));
		// EVAL_BODY_AGAIN and EVAL_BODY_BUFFERED share the value 2, so the body is buffered, as
		// doAfterBody requires; an empty stack returns SKIP_BODY and the body never runs.
		return outItem();
	}
	catch(Throwable e){
		AbstractLogger.getInstance().logErrorAt(0,e);
		throw new JspTagException (texts[10]+e.getMessage());
	}
}

/**
 * Pops one datum and publishes its localized name, the hasLink, isLast and first flags and, when
 * linked, a URL. Example: with stack [A, B, C] and C on top, the calls show C, B, then A; only A
 * has isLast true and, without linkAll, only A has no link.
 */
private int outItem(){

	if ( !path.isEmpty() ) {

		Object item = path.pop();


		boolean isLast = path.isEmpty();
		boolean hasLink = !isLast;	// Check for last one
		if (linkAll)		// Check for all links
			hasLink = true;

		pageContext.setAttribute(texts[3], new Boolean(hasLink));
		pageContext.setAttribute(texts[7], new Boolean(isLast) );
		pageContext.setAttribute(texts[5], new Boolean(first));

		Datum d = (Datum) item;

		String lang = BaseServlet.getUserLanguage(pageContext.getSession());
		String name = d.getDisplayName(lang);


		pageContext.setAttribute(texts[1],name);

		if (hasLink){//Set a url to the current item

			// The first linked element gets texts[2] as its action value and later ones texts[4],
			// all through the one shared encoder.
			if ( first) {

				rpb.addParam(texts[6], texts[2]);
				if ( ThemeResTag.devMode )
					rpb.addParam(texts[6], texts[4]);

			}

			else
				rpb.addParam(texts[6], texts[4]);
			rpb.addParam(texts[9], Long.toString(d.getId()));

			String remUrl = rpb.getUrl();
			pageContext.setAttribute(texts[8],remUrl);

		}

		// Cleared after the first element whether or not it was linked.
		first = false;

		return EVAL_BODY_AGAIN;
	}
	else return SKIP_BODY;
}

public int doAfterBody()throws JspTagException {

	try{
		BodyContent bc = getBodyContent();
		try{
			// The body goes to the enclosing writer, then clearBody empties the buffer so no
			// element's output is written twice.
			bc.writeOut(getPreviousOut());
		}
		catch(IOException e){
			throw new JspTagException (texts[10]+e.getMessage());
		}

		bc.clearBody();

		BpathGetter.clearCache ( pageContext );


		return outItem();
	}
	catch(Throwable e){
		AbstractLogger.getInstance().logErrorAt(0,e);
		throw new JspTagException (texts[10]+e.getMessage());
	}
}


// Decoding of the encoded string constants
private static char[] toCharBuffer ( String str ) {
    char[] cBuf = str.toCharArray();
    if( cBuf.length < 2 ) cBuf[0] ^= 0xe;
    return cBuf;
}
private static char xorToChar( char c , int off ) {
    int xorVal = 0;
    switch( off % 5 ) {
        case 0: xorVal = 52;break;
        case 1: xorVal = 92;break;
        case 2: xorVal = 104;break;
        case 3: xorVal = 75;break;
        default: xorVal = 14;break;
    }
    return (char) (c ^ xorVal);
}
private static String xorToString( char[] cBuf ) {
    int l = cBuf.length;
    for( int i = 0 ; l > i ; i++ ) {
        cBuf[i] = xorToChar(cBuf[i],i);
    }
    return new String(cBuf).intern();
}
}
