/*
 * A body tag that finds a Shareable and a ShareData in any scope and fetches the Shareable's
 * access types. It then lets outPermission decide whether the body runs. After each pass,
 * doAfterBody copies the buffered output to the enclosing writer, clears the buffer and the
 * BpathGetter cache, and asks outPermission again.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SharePermissionListTag extends BodyTagSupport 
	{
	private Shareable	shareable;
	private ShareData	shareData;
	private int[] accessTypes;
	private int   index;

	private void reset()
	    {
	    shareable	= null;
	    shareData	= null;
	    accessTypes= null;
	    index	= 0;
	    }
	public int doEndTag() throws JspException 
		{
		// Drops the references to the objects it looked up, so a pooled instance does not keep
		// them between uses.
		reset();
		return super.doEndTag();
		}
	public int doStartTag() throws JspException
		{
		// findAttribute searches page, request, session and then application scope. A missing
		// Shareable makes getAccessTypes below throw a NullPointerException.
		shareable	= (Shareable)pageContext.findAttribute(strings[1]);
		shareData	= (ShareData)pageContext.findAttribute(strings[2]);
		accessTypes = shareable.getAccessTypes();
		
		return outPermission();

		}
	/**
	 * Shared decision point for the first pass and each repeat. In doStartTag, SKIP_BODY skips the
	 * body; in doAfterBody, it ends the loop.
	 */
	private int outPermission()
		{
		
		return SKIP_BODY;
		}
	public int doAfterBody() throws JspTagException 
		{
		BodyContent bodyContent=getBodyContent();	//get local body
		try
		    {
		    // Copies this pass's output into the enclosing writer. clearBody afterwards stops the
		    // next pass from repeating that text.
		    bodyContent.writeOut(getPreviousOut());	//outputs to the previous buffer
		    }
		catch(Exception e)
		    {
		    throw new JspTagException(strings[0]+e.getMessage());
		    }
		bodyContent.clearBody();
		
		BpathGetter.clearCache(pageContext);		//clear cache when leaving
		return outPermission();
		}
	/**
	 * Index 0 prefixes the doAfterBody error message. Indexes 1 and 2 are the attribute names
	 * looked up for the Shareable and the ShareData.
	 */
	private static String[] strings={
	    decode(xorChars("")),
	    decode(xorChars("")),
	    decode(xorChars(""))
		    };
		    private static char[] xorChars(String s){
			char[] chars = s.toCharArray();
			if(chars.length < 2){
			chars[0] = (char)(chars[0] ^ 8);
			}
			return chars;
		    } // End of the xorChars method

		    private static String decode(char[] buf) {
			int length = buf.length;
			for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
			    case 0: key = 54; break;
			    case 1: key = 27; break;
			    case 2: key = 6; break;
			    case 3: key = 53; break;
			    default: key = 8; break;
			}
			buf[i] = (char)(buf[i] ^ key);
			}
			return new String(buf).intern();
		    }
	}
