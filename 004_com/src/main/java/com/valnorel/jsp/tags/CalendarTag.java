/*
 * Prepares page-scope data and a set of servlet URLs for a calendar page before its body runs. It
 * takes the calendar list from page scope, or replaces it with one calendar found under
 * strings[0]. From these it derives a combined display label, delete and create permissions, a
 * multiple-calendar flag and a count. A single SessionUrlBuilder is then reused: each step
 * overwrites one or two parameters and stores the resulting URL, so parameters set earlier stay in
 * every later URL. Returning EVAL_BODY_INCLUDE lets the body read all these attributes.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarTag extends TagSupport
{
    /** Called by the container to indicate start of tag processing.  */
    public int doStartTag() throws JspTagException
    {
    	try
        {
        	SessionUrlBuilder url = new SessionUrlBuilder(this, pageContext);
        	url.setServlet(CalendarServlet.servletName);
        	url.setParameterNames(CalendarServlet.fieldNames);
        	
        	CalendarDatum[] calendars = (CalendarDatum[])
        		pageContext.findAttribute(strings[11]);

        	
            // A single CalendarDatum under strings[0] takes priority over the list, so the label
            // and flags below describe just that calendar.
            Object obje = pageContext.findAttribute(strings[0]);
            if(obje != null && obje instanceof CalendarDatum)
            {
            	CalendarDatum obj = (CalendarDatum) obje;
            	calendars = new CalendarDatum[1];
            	calendars[0] = obj;
            }

        	String bidiMode = BaseServlet.getBidiMode(pageContext.getSession());
        	
        	boolean deleteContent = false;
        	boolean createContent = false;
        	
        	if(calendars != null)
        	{
        		StringBuffer label = new StringBuffer();
        		// Names are joined with strings[12] between them; with resourceFlag nonzero only
        		// the first name is used.
        		for ( int i = 0; i < calendars.length; i++ )
        		{
        			if ( i > 0 )
        				label.append(strings[12]);
        			
        			label.append(calendars[i].getDisplayName(bidiMode));
        			if ( ThemeResTag.resourceFlag != 0 )
        				break;
        		}
        		pageContext.setAttribute(strings[18], label.toString());
        		
        		// Delete is allowed if any calendar permits it, but a nonzero resourceFlag limits
        		// the check to the first calendar. The create loop below follows the same rule.
        		for ( int i = 0; i < calendars.length; i++ )
        		{
        			if ( calendars[i].canDelete )
        				deleteContent = true;
        			if ( ThemeResTag.resourceFlag != 0 )
        				break;
        		}
        		
        		for ( int i = 0; i < calendars.length; i++ )
        		{
        			if ( calendars[i].canCreate )
        				createContent = true;
        			if ( ThemeResTag.resourceFlag != 0 )
        				break;
        		}
        		
        		// True only for two or more calendars.
        		pageContext.setAttribute(strings[19],
        								 new Boolean(calendars.length > 1));
        		url.setParameter(strings[13], CalendarServlet.joinDatumIds(calendars));
        	}
        	
            // The attribute is cast before the type check, so a value that is present but not a
            // Datum throws and is wrapped below. For a CalendarDatum, this block replaces the
            // label and the calendar-id parameter set above with that one calendar's values.
            Datum obj = (Datum)pageContext.findAttribute(strings[0]);
            if(obj!=null && obj instanceof CalendarDatum)
            {
                CalendarDatum calendarDatum = (CalendarDatum)obj;
                pageContext.setAttribute(strings[18], obj.getDisplayName(bidiMode));
                pageContext.setAttribute(strings[1], new Long(obj.getId()));
                url.setParameter(strings[13], Long.toString(obj.getId()));
                pageContext.setAttribute(strings[10], calendarDatum.getColorCode());
            }
            
            // Summary mode comes from page scope first, then from the session value strings[33],
            // and otherwise defaults to false. Boolean.valueOf yields true only for text equal to
            // "true", ignoring case.
            Boolean summaryMode = (Boolean)pageContext.findAttribute(strings[8]);
            
			if (summaryMode == null)
			{
				// Read value from session			
				String mode = CalendarServlet.getSessionValue(pageContext.getSession(), CalendarTag.strings[33]);
				if (mode != null)
				{
				    summaryMode = Boolean.valueOf(mode);
				}
			}
			
            if ( summaryMode == null )
	            summaryMode = Boolean.FALSE;
        	
        	// A missing list counts as zero calendars, so pages without calendars still get every
        	// attribute.
        	int numCalendars = (calendars == null ? 0 : calendars.length);
        	
        	pageContext.setAttribute(strings[34], summaryMode);
        	pageContext.setAttribute(strings[15], new Boolean(deleteContent));
        	pageContext.setAttribute(strings[22], new Boolean(createContent));
        	pageContext.setAttribute(strings[30], new Integer(numCalendars));
        	
        	// From here on the order matters. strings[2] selects the action of each URL and is
        	// overwritten at each step, while strings[32] and strings[6], once set, remain in
        	// every URL after them.
        	url.setParameter(strings[2], strings[25]);
        	pageContext.setAttribute(strings[3], url.getUrl());
        	
        	// Example: this URL carries strings[32]=true and the next one false. The one after
        	// that carries the current summary mode, which then also stays in the strings[21],
        	// strings[14], strings[24] and strings[7] URLs.
        	url.setParameter(strings[2], strings[31]);
        	url.setParameter(strings[32], Boolean.TRUE.toString());
        	pageContext.setAttribute(strings[20], url.getUrl());
        	
        	url.setParameter(strings[32], Boolean.FALSE.toString());
        	pageContext.setAttribute(strings[9], url.getUrl());
        	
        	url.setParameter(strings[32], summaryMode.toString());
        	pageContext.setAttribute(strings[26], url.getUrl());
        	
        	url.setParameter(strings[2], strings[16]);
        	pageContext.setAttribute(strings[21], url.getUrl());
        	
        	url.setParameter(strings[2], strings[29]);
        	pageContext.setAttribute(strings[14], url.getUrl());
        	
        	url.setParameter(strings[2], strings[35]);
        	pageContext.setAttribute(strings[24], url.getUrl());
        	
        	url.setParameter(strings[2], strings[4]);
        	pageContext.setAttribute(strings[7], url.getUrl());
        	
        	url.setParameter(strings[2], strings[5]);
        	// The strings[6] parameter added here with an empty value is also present in the final
        	// URL stored under strings[28].
        	url.setParameter(strings[6], "");
        	pageContext.setAttribute(strings[27], url.getUrl());
        	
        	url.setParameter(strings[2], strings[17]);
        	pageContext.setAttribute(strings[28], url.getUrl());
        }
        catch (Throwable e) 
        {
            // Catching Throwable turns errors as well as exceptions, including failed casts, into
            // a JspTagException prefixed by strings[23].
            AbstractLogger.getInstance().logException(0, e);
            
            throw new JspTagException(strings[23] + e.getMessage());
        }
        
        return EVAL_BODY_INCLUDE;
    }
    
    /**
     * Each index is used above as an attribute name, a parameter name or a parameter value, and
     * must keep matching its use in doStartTag.
     */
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
			// The one-character case uses 39, the same value as key position 4 in decodeString.
			dupa[0]^= 39;
		}
		return dupa;
	}
	
	// XORs each character with a repeating five-value key
	private static String decodeString(char [] input )
	{
		String s;
		for(int i =0; i < input.length; i++)
   		{
			// Position i%5 picks the key value, so index 7 uses the same value as index 2.
			int c = i%5;
			switch(c)
			{
				case 0:
					input[i] ^= 81; 
					break;
				case 1:
					input[i] ^= 7;
					break;
				case 2:
					input[i] ^= 95; 
					break;
				case 3:
					input[i] ^= 44; 
					break;
				default:
					input[i] ^= 39; 
					break;
			}
   		}
   		s = new String(input);
   		return s.intern();
	}
}
