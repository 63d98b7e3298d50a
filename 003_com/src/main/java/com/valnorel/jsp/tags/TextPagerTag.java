/*
 * A tag that splits a text into pages of pageSize chars and exposes several page attributes: the
 * current page, the text length, whether previous and next pages exist, and their URLs. The offset
 * is read with getParameterInt. A SessionUrlEncoder aimed at viewLink builds each link with that
 * parameter set to the target offset. In dev mode the whole text is shown and no links are made.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.DatumTypes;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * Substring the text for page
 */
public class TextPagerTag extends DNTagSupport implements DatumTypes
    {
    //Getters/setters
    private int pageSize;
    private String viewLink;
    private String body;

    /**
     * Clears the attributes, so a pooled instance does not carry the text or size into its next
     * use.
     */
    private void reset()
	{
	viewLink	=null;
	body		=null;
	pageSize	=0;
	}
    public int doEndTag() throws JspException 
	{
	reset();
        return super.doEndTag();
	}
    /**
     * 
     * @param pageSize 
     * @throws Exception 
     * @attributeTypeJsp Integer
     */
    public void setPagesize(Integer pageSize) throws Exception
	{
	// A null Integer throws on unboxing. The size must be positive because each next offset is the
	// current one plus pageSize.
	this.pageSize=pageSize;
	if(this.pageSize <= 0)
	    {
	    throw new Exception(strings[8]);
	    }
	}
    
    /**
     * 
     * @param viewLink 
     * @throws Exception 
     * @attributeTypeJsp String
     */
    public void setViewlink(String viewLink) throws Exception
	{
	this.viewLink=viewLink;
	}
    /**
     * Specifies the text to page
     * @param body
     * @throws Exception
     * @attributeTypeJsp String
     */
    public void setText(String body) throws Exception
	{
	this.body=body;
	}
    public int doStartTag() throws JspException
	{
	try
	    {
	    SessionUrlEncoder pager=new SessionUrlEncoder(this,pageContext,viewLink);
	    
	    String comment;
	    int offset=-1;
	    int istart=-1,iend;
	    // body must be set; a null text fails here and surfaces as a JspTagException.
	    int length=body.length();
	    // Text that fits on one page keeps offset and istart at -1, so neither link is produced.
	    if(length > pageSize)
		{
		offset=getParameterInt(strings[2], false);
		// An offset past the end moves to the last full window; for example, length 25, size 10
		// and offset 40 give 15. A negative offset becomes 0.
		if(offset > length) offset=length-pageSize;
		if(offset < 0) offset=0;
		
		istart=offset;
		iend = istart + pageSize;
		if(iend > length) iend = length;
		comment = body.substring(istart, iend);
		// For example, with length 25, size 10 and offset 10, the page is chars 10 to 20, the
		// previous offset is 0 and the next is 20. From offset 20, the next would be 30, which is
		// at least 25, so it becomes -1.
		offset   =istart-pageSize;	//offset for previous
		istart   =istart+pageSize;	//offset for next
		if(istart >= length)istart=-1;
		if(ThemeResTag.devMode)
		    {
		    comment=body;
		    offset=-1;	//no prev
		    istart=-1;	//no next
		    }
		}
	    else comment=body;//no pager needed
		
	    
	    // Offset 5 with size 10 gives a previous offset of -5, so no previous link is made.
	    boolean isPrev= offset>=0;
	    boolean isNext= istart>=0;
	    
	    pageContext.setAttribute(strings[1],comment);			//page text
	    pageContext.setAttribute(strings[6],new Integer(length));	        //text length
	    pageContext.setAttribute(strings[7],new Boolean(isPrev));		//prev page exists?
	    pageContext.setAttribute(strings[0],new Boolean(isNext));		//next page exists?
	    
	    if(isPrev)
	    	{
                // The same encoder is reused, and the parameter is overwritten before each getUrl,
                // so the previous and next links each carry their own offset.
                pager.setParameter(strings[2], Integer.toString(offset));
	        pageContext.setAttribute(strings[3],pager.getUrl());	//prev area
		}
	    if(isNext)
	    	{
                pager.setParameter(strings[2], Integer.toString(istart));
	        pageContext.setAttribute(strings[4],pager.getUrl());	//next area
		}
	    return EVAL_BODY_INCLUDE;
	    }
	catch(Exception e)
	    {
	    AbstractLogger.getInstance().logErrorAt(0, e);
	    // strings[5] prefixes the message of the rethrown exception.
	    throw new JspTagException(strings[5]+e.getMessage());
	    }
	}
    /**
     * Indexes as used: 0 next flag, 1 page text, 2 offset parameter name, 3 previous URL, 4 next
     * URL, 5 error prefix, 6 text length, 7 previous flag, 8 message for a page size that is not
     * positive.
     */
    private static String[] strings= {
    decode(toXorChars("")),
    decode(toXorChars("")),
    decode(toXorChars("")),
    decode(toXorChars("")),
    decode(toXorChars("")),
    decode(toXorChars("")),
    decode(toXorChars("")),
    decode(toXorChars("")),
    decode(toXorChars(""))
    };
    private static char[] toXorChars(String s){
	char[] chars = s.toCharArray();
	if(chars.length < 2){
	chars[0] = (char)(chars[0] ^ 106);
	}
	return chars;
    } // End of the toXorChars method

    private static String decode(char[] buf) {
	int length = buf.length;
	for (int i = 0; i < length; i++) {
	int key;
	switch (i % 5) {
	    case 0: key = 1; break;
	    case 1: key = 91; break;
	    case 2: key = 33; break;
	    case 3: key = 87; break;
	    default: key = 106; break;
	}
	buf[i] = (char)(buf[i] ^ key);
	}
	return new String(buf).intern();
    }
    }
