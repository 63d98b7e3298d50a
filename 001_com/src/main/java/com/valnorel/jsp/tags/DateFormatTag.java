/*
 * Prints the date attribute formatted for the session's locale, time zone and preferences. A null
 * date, or one within the first year after the epoch, prints the localized "never" message. The
 * pattern attribute is either a literal SimpleDateFormat pattern or a keyword (date, longdate,
 * time, hour, adapt). Each keyword resolves through getters that try a web preference, then a
 * custom setting, then a built-in default. Formatters are cached in a session Hashtable when one
 * exists, keyed by pattern and bundle code, and are used only under synchronization.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.TextUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class DateFormatTag extends TagSupport {
	String pattern;
	Date date;
	
	public int doStartTag() throws JspException{
		try {
			String res;
			// 31536000000 ms is 365 days times 86400000 ms, so any date in 1970 counts as unset.
			if(date==null || date.getTime()<31536000000L /*1970 + 1year*/){
				res=Messages.lookupKey(BaseServlet.getBundleCode(pageContext.getSession()),"never");
			}else{
				HttpSession session=pageContext.getSession();
				// The cache is used only if the session already holds it; this tag never creates
				// it.
				Hashtable dateFormatsCache=(Hashtable)session.getAttribute("Base_DateFormats");
				// A keyword overwrites the pattern field with the resolved pattern. doEndTag
				// resets it to null.
				if(pattern==null)
					pattern=getDatePattern(session)+" "+ getTimePattern(session);
				else if(pattern.equals("date"))
					pattern=getDatePattern(session);
				else if(pattern.equals("longdate"))
					pattern=getLongDatePattern(session);
				else if(pattern.equals("time"))
					pattern=getTimePattern(session);
				else if(pattern.equals("hour"))
					pattern=getHourPattern(session);
				else if(pattern.equals("adapt")){
					// For "adapt", today is taken in the session time zone (or the JVM default)
					// and compared with the date. The same calendar day gives the time only; any
					// other day gives date and time.
					TimeZone tz=(TimeZone)session.getAttribute("Base_TimeZone");
					if(tz==null)
						tz=TimeZone.getDefault();
					GregorianCalendar gc=new GregorianCalendar(tz);
					int nowYear=gc.get(Calendar.YEAR);
					int nowMonth=gc.get(Calendar.MONTH);
					int nowDay=gc.get(Calendar.DAY_OF_MONTH);

					gc.setTime(date);
					if(gc.get(Calendar.DAY_OF_MONTH)==nowDay && gc.get(Calendar.MONTH)==nowMonth && gc.get(Calendar.YEAR)==nowYear)
						pattern=getTimePattern(session);
					else
						pattern=getDatePattern(session)+" "+ getTimePattern(session);	
				}
				
				String bundleCode=BaseServlet.getBundleCode(pageContext.getSession());
				// The key joins the resolved pattern and the bundle code with "#$%". So the same
				// pattern under a different bundle code gets its own formatter.
				String cacheKy=pattern + "#$%" + bundleCode;
				DateFormat df = null;
				if(dateFormatsCache!=null){
					df = (DateFormat)dateFormatsCache.get(cacheKy);
				}
				if(df==null){
					df = new SimpleDateFormat(pattern,BaseServlet.getLocale(pageContext.getSession()));
					if(dateFormatsCache!=null){
						dateFormatsCache.put(cacheKy,df);
					}
				}
				TimeZone tz=(TimeZone)pageContext.getSession().getAttribute("Base_TimeZone");
				// A cached formatter can be shared by concurrent requests in one session. Setting
				// the time zone and formatting under the same lock stops another request's zone
				// from taking effect mid-call. When the session has no time zone, the formatter
				// keeps whatever zone it last had.
				synchronized(df){
					if(tz!=null)
						df.setTimeZone(tz);
					res=df.format(date);
				}
			}
			JspWriter out = pageContext.getOut();
			out.print(res);
			return SKIP_BODY;
		}catch(Throwable e) {
			e.printStackTrace();
			throw new JspException("DateFormatTag: "+ e);
		}

	}	
	
	
	
	private String getHourPattern(HttpSession session) throws Exception{
		String timePattern=getTimePattern(session);
		// Removes the minutes part, so "hh:mm a" becomes "hh a".
		timePattern=TextUtil.replace(timePattern,":mm","");
		return timePattern;
	}
	
	
	private String getTimePattern(HttpSession session) throws Exception{
		// Falls back in order: web preference, then custom setting, then "hh:mm a" when the result
		// is null or empty.
		String timePattern = BaseServlet.getWebPreference(pageContext.getSession(), "web_timepattern");
		if(timePattern==null)
			timePattern = BaseServlet.getCustomSetting("original.DefaultTimePattern",false);
		
		if(timePattern ==null || timePattern.length()==0)
			timePattern="hh:mm a";
		
		return timePattern;
	}

	private String getLongDatePattern(HttpSession session) throws Exception{
		// Same fallback order, ending with "EEEE, MMMM d yyyy".
		String datePattern = BaseServlet.getWebPreference(pageContext.getSession(), "web_longdatepattern");
		if(datePattern==null)
			datePattern = BaseServlet.getCustomSetting("original.DefaultLongDatePattern",false);
		
		if(datePattern ==null || datePattern.length()==0)
			datePattern="EEEE, MMMM d yyyy";
		
		return datePattern;
	}
	
	/**
	 * Static, and reads the preference from the session argument; it ends with "MM/dd/yy".
	 */
	public static String getDatePattern(HttpSession session) throws Exception{
		String datePattern = BaseServlet.getWebPreference(session, "web_datepattern");
		if(datePattern==null)
			datePattern = BaseServlet.getCustomSetting("original.DefaultShortDatePattern",false);
		
		if(datePattern ==null || datePattern.length()==0)
			datePattern="MM/dd/yy";
		
		return datePattern;
	}
	
	public void setPattern(String pattern){
		this.pattern=pattern;
	}
	
	public void setDate(Date date){
		this.date=date;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	private void reset(){
		date=null;
		pattern=null;
	}
}
