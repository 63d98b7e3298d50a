package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** This tag is a very primitive one. It returns an attribute for every
 * hour of the day which is available using this tag's occurrence counter.
 */

public class HourListTag extends BodyTagSupport {
  int start, stop, index;

  public HourListTag() {
    stop = 23;
  }

  /**
   * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
   */
  public int doEndTag() throws JspException {
    start = 0;
    stop = 23;
    
    return EVAL_PAGE;
  }

  public void setFrom(int from) {
    start = from;
  }

  public void setTo(int to) {
    stop = to;
  }

  public int doStartTag() throws JspException {
    try {
      index = start;
      out();
      return EVAL_BODY_TAG;
    }
    catch (Throwable e) {
      e.printStackTrace();
      throw new JspTagException(strings[0] + e.getMessage());
    }
  }

  private void out() throws Exception {

    pageContext.setAttribute(strings[2], new Integer(index));

    Calendar calendar = CalendarServlet.getCalendar(pageContext.getSession());
    calendar.set(Calendar.HOUR_OF_DAY, index);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);

    pageContext.setAttribute(strings[1], calendar.getTime());
  }

  public int doAfterBody() throws JspTagException {
    BodyContent b = getBodyContent();

    try {
      b.writeOut(getPreviousOut());
      b.clearBody();
      BpathGetter.clearCache(pageContext);
      index++;
      if (index <= stop) {
        out();
        return EVAL_BODY_TAG;
      }
      else {
        return SKIP_BODY;
      }
    }
    catch (Throwable e) {
      throw new JspTagException(strings[0] + e.getMessage());
    }
  }

  private static char[] stringToChars(String name) {
	    char[] chars = name.toCharArray();

	    if (chars.length < 2)
	      chars[0] = (char) (chars[0] ^ 0x69);

	    return chars;
	  }

  private static String decodeString(char[] chars){  
		char[] work1 = chars;
		int length = chars.length;

		int i = 0;
		while(i < length){
			work1[i] = (char) (work1[i] ^ ((i % 5 == 0) ? 0x6F : ((i % 5 == 1) ? 0x42 : 
				((i % 5 == 2) ? 0x67 : ((i % 5 == 3) ? 0x5D : 0x69))  )));  
		
			i++;
		}

		return new String(work1).intern();

	}
  
  
	private static String[] strings = {decodeString(stringToChars("")),
										   	 decodeString(stringToChars("")),
										   	 decodeString(stringToChars(""))};}
