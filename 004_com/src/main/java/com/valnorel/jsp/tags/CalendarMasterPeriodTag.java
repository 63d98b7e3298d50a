/*
 * Repeats its body once per time slice between a start instant and a stop instant read from page
 * attributes. It steps a session calendar by the unit and count set through setInterval. Each pass
 * publishes the slice's year, month, week, day and bounds as page attributes, writing the bounds
 * under the same names the range was read from. doEndTag clears all fields so that a reused
 * handler starts empty.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.SharedCounters;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CalendarMasterPeriodTag extends BodyTagSupport {
      private CalendarEventDatumJSP[] calcol;
      private long start;
      private long mystop;
      private Calendar cal;
  char intervalType;
  int interval;


      private void reset() {
            calcol = null;
            mystop = start = 0;
            cal = null;
    interval = 0;
    intervalType = (char)0;
      }

  public int doEndTag() throws JspException {
    reset();
    return super.doEndTag();
  }

  /**
   * For example, "h2" sets unit 'h' and count 2. An empty string, or a rest that is not numeric,
   * throws here.
   */
  public void setInterval(String s) {
    intervalType = s.charAt(0);
    interval = Integer.parseInt(s.substring(1));
  }


      public int doStartTag() throws JspException {
            try {
                  // findAttribute checks page scope first. Once a slice has written attrNames[0]
                  // and attrNames[3] in page scope, those values shadow any wider-scoped ones on
                  // the same page.
                  calcol = (CalendarEventDatumJSP[])(pageContext.findAttribute(attrNames[1]));
                  start = ((Long)(pageContext.findAttribute(attrNames[0]))).longValue();
                  mystop = ((Long)(pageContext.findAttribute(attrNames[3]))).longValue();
                  cal = CalendarServlet.getCalendar(pageContext.getSession());
                  cal.setTime(new Date(start));
                  return setSpaceCollection();
            } catch (Throwable ex) {
                  SharedCounters.getInstance().logException(0, ex);
                  throw new JspException(attrNames[2] + ex.getMessage());
            }
      }

      public int doAfterBody() throws JspTagException {
            BodyContent bc = getBodyContent();
            try {
                  bc.writeOut(getPreviousOut());
            } catch (IOException ioe) {
                  throw new JspTagException(attrNames[2] + ioe.getMessage());
            }
            bc.clearBody();
            BpathGetter.clearCache(pageContext);

    // Adding zero would never move start forward, so a zero count stops after one pass.
    if (interval == 0) return SKIP_BODY;

      return setSpaceCollection();
      }

      private int setSpaceCollection() {
            // For example, 09:00 to 12:00 with "h2" gives the slices 09:00–11:00 and 11:00–13:00,
            // then start 13:00 ≥ stop ends the loop. The last slice can therefore run past the
            // stop.
            if (start >= mystop)
                  return SKIP_BODY;


            Date dx = cal.getTime();
            start = dx.getTime();
            pageContext.setAttribute(attrNames[6], new Integer(cal.get(Calendar.YEAR)));
            // Calendar.MONTH is zero-based, so January is published as 0.
            pageContext.setAttribute(attrNames[9], new Integer(cal.get(Calendar.MONTH)));
            pageContext.setAttribute(attrNames[8], new Integer(cal.get(cal.WEEK_OF_YEAR)));
            pageContext.setAttribute(attrNames[10], new Integer(cal.get(Calendar.DAY_OF_MONTH)));
            pageContext.setAttribute(attrNames[5], dx);
            pageContext.setAttribute(attrNames[7], dx);
            getNext();
            long nextStop = cal.getTime().getTime();

            pageContext.setAttribute(attrNames[0], new Long(start));
            pageContext.setAttribute(attrNames[3], new Long(nextStop));
            start  = nextStop;
            return EVAL_BODY_AGAIN;
      }

  // Advances the calendar by one interval; falls through to the next unit while the flag is set
  private void getNext() throws Error {
    // With the flag at zero, only the named unit is added. Any other letter throws an Error:
    // doStartTag wraps that Error in a JspException, while doAfterBody lets it propagate.
    switch (intervalType) {
    case 'w':
	  cal.add(Calendar.WEEK_OF_YEAR, interval); if (ThemeResTag.resourceFlag == 0) break;
    case 'd':
      cal.add(Calendar.DATE, interval); if (ThemeResTag.resourceFlag == 0) break;
    case 'h':
      cal.add(Calendar.HOUR, interval); if (ThemeResTag.resourceFlag == 0) break;
    case 'm':
      cal.add(Calendar.MINUTE, interval); if (ThemeResTag.resourceFlag == 0) break;
    default: throw new Error(attrNames[4]+intervalType);
    }
  }



      /**
       * Index 0 and 3 name the range bounds, 1 the event array, 2 and 4 are error prefixes, and 5
       * to 10 name the published slice fields.
       */
      private static String[] attrNames = {
		  decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), 
		  decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), 
		  decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
          decodeString(toCharBuffer("")), decodeString( toCharBuffer("")), 
		  decodeString(toCharBuffer(""))
	  }; 
		
	/**
	 * This class keeps its own copy of the helpers with different constants from the other tag
	 * classes.
	 */
	private static char[] toCharBuffer(String source) {
		char[] cs = source.toCharArray();
		if (cs.length < 2) cs[0] ^= 0x50;
		return cs;
	}
	
	private static String decodeString(char[] data) {
		int length = data.length;
		for (int i = 0; i < length; i++) {
			data[i] = (char)(data[i] ^ ((i % 5) == 0 ? 54 : ((i % 5) == 1 ? 87 : ((i % 5) == 2 ? 8 : ((i % 5) == 3 ? 12 : 80)))));
		}
		return (new String(data)).intern();
	}	  
}
