/*
 * Writes a URL into the page that points the calendar servlet at a day, week, month or today view,
 * shifted by a signed distance from a reference date. The container calls setPeriod and setDist
 * from the tag attributes. doStartTag then reads the date and the calendars from page scope, moves
 * the date with the session calendar and prints the link. doEndTag clears the two fields so that a
 * reused handler starts clean. When ThemeResTag.resourceFlag is nonzero, the period checks and the
 * switch cases carry on into the ones after them.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.CalendarUtil;
import com.welrelor.util.AbstractLogger;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarPeriodViewLinkTag extends TagSupport
{
    private static final int PERIOD_DAY = 0;
    private static final int PERIOD_WEEK = 1;
    private static final int PERIOD_MONTH = 2;
    private static final int PERIOD_TODAY = 3;
    /**
     * Raw distance text from setDist; null means no shift and no override from the request date.
     */
    String sdist;
    int period;

    // This method is called when the JSP engine finished processing of this tag
    private void reset()
    {
        sdist = null;
        // PERIOD_DAY equals the field's default of 0, so a reset handler behaves like a new one.
        period = PERIOD_DAY;
    }

    /** Called by the container to indicate the end of the tag. */
    public int doEndTag() throws JspException
    {
        reset();
        return super.doEndTag();
    }

    // setter methods for the TagBeans:

    public void setPeriod( String p )
    {
    	// p must not be null, because equals is called on it. With resourceFlag zero, the first
    	// match returns. Otherwise the later comparisons still run, and a later match would
    	// replace period. Text that matches nothing leaves period unchanged.
    	if(p.equals(strings[14]))
    	{
        	period = CalendarPeriodViewLinkTag.PERIOD_DAY;
        	if(ThemeResTag.resourceFlag == 0)
        		return; //FALLTHROUGH
    	}
        if(p.equals(strings[15]))
        {
        	period = CalendarPeriodViewLinkTag.PERIOD_WEEK;
        	if(ThemeResTag.resourceFlag == 0)
        		return; //FALLTHROUGH
        }
        if(p.equals(strings[13]))
        {
        	period = CalendarPeriodViewLinkTag.PERIOD_MONTH;
        	if(ThemeResTag.resourceFlag == 0)
        		return; //FALLTHROUGH
        }
        if(p.equals(strings[12]))
        	period = CalendarPeriodViewLinkTag.PERIOD_TODAY;
    }

    public void setDist( String dist )
    {
        sdist = dist;
    }

    // This method is called after the JSP engin finished processing the TagBeans
    // of this tag.
    public int doStartTag() throws JspException
    {
    	try
        {
    	    SessionUrlBuilder url = new SessionUrlBuilder(this, pageContext);
    	    url.setServlet(CalendarServlet.servletName);
    	    url.setParameterNames(CalendarServlet.fieldNames);
    	    String m1 = strings[6];
    	    String p1 = strings[10];

    	    int dist = 0;

    	    long date;
            
    	    // A refresh date in page scope is used only for month links. With resourceFlag nonzero
    	    // it is read and then replaced by the strings[0] value. That strings[0] attribute must
    	    // hold a non-null Long, or the failure is wrapped in the catch below.
    	    Long refreshDate = (Long)pageContext.findAttribute(strings[9]);
            if(refreshDate != null && period == PERIOD_MONTH)
            {
                date = refreshDate.longValue();
                if(ThemeResTag.resourceFlag != 0)
                    date =  ((Long)pageContext.findAttribute(strings[0])).longValue();
            }
            else
                date =  ((Long)pageContext.findAttribute(strings[0])).longValue();  
            
    	    // A distance also lets the date in request parameter strings[3] replace the page date.
    	    // Non-numeric sdist text throws NumberFormatException, which is caught below.
    	    if ( sdist != null )
    	    {
                dist = Integer.parseInt(sdist);
                String requestDate = pageContext.getRequest().getParameter(strings[3]);
                if (requestDate != null)
                    date = (CalendarServlet.parseDate(pageContext.getSession(),requestDate));
    	    }
            
    	    Calendar calendar = CalendarServlet.getCalendar(pageContext.getSession());
    	    calendar.setTimeInMillis(date);
    	    // Example with resourceFlag zero and dist -1: a week link moves the date back 7 days
    	    // and a month link back one calendar month. A today link ignores dist and uses the
    	    // current day truncated. With a nonzero flag, a day link falls through and also
    	    // applies the today, week and month steps, each acting on the previous result.
    	    switch ( period )
    	    {
    	        case CalendarPeriodViewLinkTag.PERIOD_DAY:
    		    {
    	            calendar.add(Calendar.DAY_OF_MONTH, dist); 
    	            p1 = strings[10];
    	            if(ThemeResTag.resourceFlag == 0) break; //FALLTHROUGH
                }
    	        case CalendarPeriodViewLinkTag.PERIOD_TODAY: {
    	            calendar.setTimeInMillis(System.currentTimeMillis());
    	            CalendarUtil.truncateToDay(calendar);
    	            p1 = strings[10];
    	            if(ThemeResTag.resourceFlag == 0) break; //FALLTHROUGH
                }
    	        case CalendarPeriodViewLinkTag.PERIOD_WEEK:
    		    {
        		    calendar.add(Calendar.DAY_OF_MONTH, 7 * dist);
        		    p1 = strings[8];
        		    if(ThemeResTag.resourceFlag == 0 )break; //FALLTHROUGH
                }
    	        case CalendarPeriodViewLinkTag.PERIOD_MONTH:
    	        default:
    		    {
    			    calendar.add(Calendar.MONTH, dist);
    			    p1 = strings[2];
    			    break;
                }
            }
    	    
    	    date = calendar.getTimeInMillis();
            url.setParameter(strings[4], m1);
    	    // strings[3] is also the request parameter read above, so following the link carries
    	    // the shifted date into the next request.
    	    url.setParameter(strings[3],
    		      CalendarServlet.formatDate(pageContext.getSession(), new Date(date)));

    	    url.setParameter(strings[5], p1);
    	    
    	    // The page's calendars are joined into one parameter so the next view keeps the same
    	    // selection.
    	    CalendarDatum[] calendars = (CalendarDatum[]) 
    	    	pageContext.findAttribute(strings[7]);
    	    url.setParameter(strings[1], CalendarServlet.joinDatumIds(calendars));
            
            pageContext.getOut().print(url.getUrl());
    	}
    	catch (Exception e) 
    	{
    	    AbstractLogger.getInstance().logException(0, e);
    	    
    	    // Any failure, such as a missing attribute or a bad date, is logged and rethrown with
    	    // the strings[11] prefix.
    	    throw new JspTagException(strings[11]+e.getMessage());
    	}
    	// The tag has no body to emit; the printed link is its whole output.
    	return SKIP_BODY;
    }
    private static String[] strings = 
    	{
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars("")),
    	decodeString(xorChars(""))
    	};    

	// First step of decoding an obfuscated string constant
	private static char [] xorChars( String input )
	{
		char[] dupa = input.toCharArray();
		if(dupa.length < 2)
		{
			// The one-character case uses 86, the same value as key position 4 in decodeString.
			dupa[0]^= 86;
		}
		return dupa;
	}
	
	// XORs each character with a repeating five-value key
	private static String decodeString(char [] input)
	{
		String s;
		for(int i =0; i < input.length; i++)
   		{
			// Same five-position cycle as the other tags, with this class's own key values.
			int c = i%5;
			switch(c)
			{
				case 0:
					input[i] ^= 32; 
					break;
				case 1:
					input[i] ^= 17;
					break;
				case 2:
					input[i] ^= 51; 
					break;
				case 3:
					input[i] ^= 114; 
					break;
				default:
					input[i] ^= 86; 
					break;
			}
   		}
		s = new String(input);
		return s.intern();
	}
}
