/*
 * Repeats its buffered body for each of the twelve months, publishing the month number under
 * MonthListTei.VALUE and the name formatted with pattern under MonthListTei.NAME. doStartTag sets
 * up January, and each doAfterBody flushes the last pass and moves to the next month. The locale
 * comes from the session attribute "I18nTag_Locale", with English as the fallback.
 */
package com.welrelor.util.jsp.tags;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MonthListTag
		extends BodyTagSupport
	{
	private static final String PATERN = "MMMM" ;
	
	String pattern = PATERN ;
	DateFormat df ;
	Calendar cal ;
	/**
	 * Zero-based Calendar month of the current pass, running from 0 for January to 11 for
	 * December.
	 */
	int index ;
	
	public int doAfterBody()
					throws JspTagException
		{
		BodyContent body = getBodyContent() ;
		try
			{
			body.writeOut(getPreviousOut()) ;
			}
		catch (Exception e)
			{
			throw new JspTagException("MonthListTag: " + e.getMessage()) ;
			}
		body.clearBody() ;
		// Index 11 is December, the twelfth pass, so no month is left.
		if (index >= 11)
			return SKIP_BODY ; //done
		// The increment comes first, so after January index is 1 and VALUE becomes "2".
		pageContext.setAttribute(MonthListTei.VALUE,Integer.toString(++index + 1)) ;
		cal.set(Calendar.MONTH,index) ;
		pageContext.setAttribute(MonthListTei.NAME,df.format(cal.getTime())) ;
		return EVAL_BODY_BUFFERED ;
		}
	
	public int doStartTag()
					throws JspException
		{
		try
			{
			index = 0 ;
			pageContext.setAttribute(MonthListTei.VALUE,Integer.toString(index + 1)) ;

			cal = Calendar.getInstance() ;
			Locale locale = (Locale)pageContext.getSession().getAttribute("I18nTag_Locale") ;
			if (locale == null)
				locale = Locale.ENGLISH ;
			df = new SimpleDateFormat(pattern,locale) ;
			// Day 1 is set before the month so that a current date such as the 31st does not roll
			// February over into March.
			cal.set(Calendar.DATE,1) ;
			cal.set(Calendar.MONTH,index) ;
			String month = df.format(cal.getTime()) ;
			pageContext.setAttribute(MonthListTei.NAME,month) ;
			return EVAL_BODY_BUFFERED ;
			}
		catch (Throwable ex)
			{
			ex.printStackTrace() ;
			throw new JspTagException("MonthListTag: " + ex.getMessage()) ;
			}
		}
	
	public int doEndTag()
		throws JspException
		{
		reset() ;
		
		return super.doEndTag() ;
		}
	
	public void setPattern(String value)
		{
		pattern = value ;
		}
	
	private void reset()
		{
		cal = null ;
		df = null ;
		index = 0 ;
		pattern = PATERN ;
		}
	}
