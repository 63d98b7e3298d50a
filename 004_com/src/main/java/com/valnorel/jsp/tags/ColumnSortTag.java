/*
 * Builds the links and image name for one sortable column header. setColumn and setAction resolve
 * their values through BpathGetter. doStartTag then sets up a SessionUrlBuilder for the datum type
 * found in page scope and works out the direction the column's link should request from the
 * current sort state and the shared ThemeResTag.resourceFlag. It stores three built URLs and an
 * image name as page attributes before including the body. doEndTag clears column and action so a
 * reused tag instance starts fresh.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * ColumnSortTag.java
 */
public class ColumnSortTag extends TagSupport
{

/*--------------------------
/  Construction & Lifecycle
/-------------------------*/

private void reset()
{
	column = action = null;
}

public int doEndTag() throws JspException
{
	reset();
	return super.doEndTag();
}

/*-----------------
/  Public interface
/-----------------*/

public
void setColumn(String newColumn)
{	column = BpathGetter.replaceBpathString(pageContext, newColumn); }
public
void setAction(String newAction)
{	action = BpathGetter.replaceBpathString(pageContext, newAction); }

public
int doStartTag() throws JspException
{
	// Read once per call from a static field shared by all requests; zero and nonzero lead to
	// different branches below.
	int RES = ThemeResTag.resourceFlag;
	try
	{
	int dfType = DatumFactory.indexOfType( (String)pageContext.findAttribute(decodedStrings[22]) );
	String snIClass = DatumFactory.getAlias(dfType);
	SessionUrlBuilder sessionUrlBuilder = new SessionUrlBuilder(this, pageContext);

	sessionUrlBuilder.setAlias(snIClass);

	// The filter is read before setPaths and written back after it, so it is kept across the path
	// change.
	String oldFilter = sessionUrlBuilder.getParameter(decodedStrings[13]);
	String[] sortPaths = DatumFactory.getPaths(dfType);
	sessionUrlBuilder.setPaths(sortPaths);

	if (oldFilter != null)
		sessionUrlBuilder.setParameter(decodedStrings[13],oldFilter);


	String sorting = null;
	// When request attribute 14 is set, both sort values come from builder parameters only if RES
	// is nonzero; otherwise they always do. Either one left null then falls back to request
	// attributes 11 and 6.
	if (pageContext.getRequest().getAttribute(decodedStrings[14]) != null) {
		if (RES != 0)
			sorting = sessionUrlBuilder.getParameter(decodedStrings[9]);
	} else
	   sorting = sessionUrlBuilder.getParameter(decodedStrings[9]);
	String sortcolumn = null;
	if (pageContext.getRequest().getAttribute(decodedStrings[14]) != null) {
		if (RES != 0)
			sortcolumn = sessionUrlBuilder.getParameter(decodedStrings[8]);
	} else
	     sortcolumn = sessionUrlBuilder.getParameter(decodedStrings[8]);

	if (sortcolumn == null)
		sortcolumn = (String)pageContext.getRequest().getAttribute(decodedStrings[11]);
	if (sorting == null)
		sorting = (String)pageContext.getRequest().getAttribute(decodedStrings[6]);

	String sortImage;
	String sortDirection;

	// Example: with RES 0, a current sort column of a and column b, this branch is taken with
	// image 20; the direction is 23 only for datum type 4 and column 15, else 18. With RES nonzero
	// and sorting equal to 23, the middle branch ends with image 12 and direction 23, the same as
	// the last branch.
	if (RES == 0 && (sortcolumn == null || !sortcolumn.equals(column))) {
		sortImage = decodedStrings[20];
		// This compares references, so it holds only when column is the identical interned
		// instance.
		if (dfType == 4 && column == decodedStrings[15]) {
			sortDirection	= decodedStrings[23];
		} else {
			sortDirection	= decodedStrings[18];
		}
	} else if (sorting != null && sorting.equals(decodedStrings[23])) {
		sortImage = decodedStrings[0];
		sortDirection	= decodedStrings[18];
		if (RES != 0) {
			sortImage = decodedStrings[12];
			sortDirection	= decodedStrings[23];
		}
	} else {
		sortImage = decodedStrings[12];
		sortDirection	= decodedStrings[23];
	}

	sessionUrlBuilder.setPage(decodedStrings[5]);
	sessionUrlBuilder.setParameter(decodedStrings[8], column);

		// The fallback is stored into the field, so it stays until doEndTag resets it.
		if (action == null) action = (String)pageContext.findAttribute(decodedStrings[3]);
		sessionUrlBuilder.setParameter(decodedStrings[21],action);

		// keep the filter, else the id of the current datum
		String filter = (String)pageContext.findAttribute(decodedStrings[7]);
		if (filter != null) {
			sessionUrlBuilder.setParameter(decodedStrings[1], filter);
		}
		// Filter and datum id share parameter 1, so when RES is nonzero and a datum exists, its id
		// replaces the filter set just above.
		if (filter == null || RES != 0) {
			Datum datum = (Datum)pageContext.findAttribute(decodedStrings[4]);
			if (datum != null) {
				sessionUrlBuilder.setParameter(decodedStrings[1],
									 Long.toString(datum.getId()));
			}
		}

	String uri;

	// One builder yields three URLs by rewriting parameter 9 before each build: first the chosen
	// direction, then 23, then 18. Each buildUrl captures the state at that moment.
	sessionUrlBuilder.setParameter(decodedStrings[9], sortDirection);
	uri = sessionUrlBuilder.buildUrl();
	pageContext.setAttribute( decodedStrings[2], uri );

	sessionUrlBuilder.setParameter(decodedStrings[9], decodedStrings[23]);
	uri = sessionUrlBuilder.buildUrl();
	pageContext.setAttribute( decodedStrings[10], uri );

	sessionUrlBuilder.setParameter(decodedStrings[9], decodedStrings[18]);
	uri = sessionUrlBuilder.buildUrl();
	pageContext.setAttribute( decodedStrings[19], uri );

	pageContext.setAttribute(decodedStrings[17], sortImage);

	return EVAL_BODY_INCLUDE;
	} catch (Exception e)
	{	SharedCounters.getInstance().logException(0, e);
		// The exception is logged through SharedCounters first and then rethrown with only its
		// message kept.
		throw new JspTagException(decodedStrings[16]+e.getMessage());
	}
}


/*----------------
/  Private members
/----------------*/

private String column, action;

//{{DECODE_INSERT_START}}
//Decode Utility Methods
private static char [] toKeyedChars(String s)
{
	char [] c = s.toCharArray();
	if(c.length < 2) c[0] = (char)(c[0] ^ 0x78);
    return c;
}

private static String decodeKeyedString(char [] c)
{
	String s="";
	final int N = c.length;
	for ( int i=0; i < N; i++)
	{
		int b = 0;
		switch(i%5)
		{
			case 0: b = 0x4e  ; break;
			case 1: b = 0x17  ; break;
			case 2: b = 0x58  ; break;
			case 3: b = 0x67  ; break;
			default: b = 0x78;
		}
		c[i] = (char)(c[i] ^ b);
	}
	
	s = new String(c);


	return s.intern();
}
//{{DECODE_INSERT_END}}

private static String [] decodedStrings = {	decodeKeyedString(toKeyedChars("")),//0
											decodeKeyedString(toKeyedChars("")),//1
											decodeKeyedString(toKeyedChars("")),//2
											decodeKeyedString(toKeyedChars("")),//3
											decodeKeyedString(toKeyedChars("")),//4
											decodeKeyedString(toKeyedChars("")),//5
											decodeKeyedString(toKeyedChars("")),//6
											decodeKeyedString(toKeyedChars("")),//7
		decodeKeyedString(toKeyedChars("")),//8
		decodeKeyedString(toKeyedChars("")),//9
		decodeKeyedString(toKeyedChars("")),//10
		decodeKeyedString(toKeyedChars("")),//11
		decodeKeyedString(toKeyedChars("")),//12
		decodeKeyedString(toKeyedChars("")),//13
		decodeKeyedString(toKeyedChars("")),//14
		decodeKeyedString(toKeyedChars("")),//15
		decodeKeyedString(toKeyedChars("")),//16
	decodeKeyedString(toKeyedChars("")),//17
	decodeKeyedString(toKeyedChars("")),//18
	decodeKeyedString(toKeyedChars("")),//19
	decodeKeyedString(toKeyedChars("")),//20
	decodeKeyedString(toKeyedChars("")),//21
	decodeKeyedString(toKeyedChars("")),//22
	decodeKeyedString(toKeyedChars("")),//23
};


/******************************************************************************/
}
