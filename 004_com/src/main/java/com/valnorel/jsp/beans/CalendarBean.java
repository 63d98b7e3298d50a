/*
 * Provides the calendar pages with URLs. setPageContext puts general calendar-servlet URLs that
 * mostly differ by the value of one action parameter. setSourceBean puts URLs for one
 * CalendarDatum plus its localised display name. Both methods share the single SessionUrlBuilder,
 * so setSourceBean depends on setPageContext having created it. Each setParameter overwrites the
 * previous value for its key, which lets consecutive getURL calls differ in a single value.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.DownloadServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.PropertyDecorator;

import javax.servlet.jsp.PageContext;

/**
 * Bean used to supply the URLs of the calendar pages.
 */
public class CalendarBean extends DynamicBean implements PropertyDecorator {
    private CalendarDatum calendar;
    protected SessionUrlBuilder reqparams;
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    
    /**
     * Returns null until setSourceBean has stored a calendar.
     */
    public Object getPropertyDecoratedObject() {
        return calendar;
    }  
	
    /**
     * Setup all required URLs in the page scope.
     * @param ctx current page-context.
     */
	public void setPageContext(PageContext ctx) throws Exception {
    	super.setPageContext(ctx);
    	reqparams = new SessionUrlBuilder(pageContext);       
        reqparams.setPath(CalendarServlet.servletName);	
        reqparams.clearParameters();      
        // The first URL carries only this action value; strings[32] is added after it is built.
        reqparams.setParameter(strings[3], strings[17]);
        put(strings[15], reqparams.getURL());
        
        // strings[32] is added with an empty value and stays in this URL and the next four, until
        // the parameters are cleared.
        reqparams.setParameter(strings[32], "");
        reqparams.setParameter(strings[3], strings[20]);
        put(strings[19], reqparams.getURL());
        
        reqparams.setParameter(strings[3], strings[26]);                
        put(strings[18], reqparams.getURL());
        
        reqparams.setParameter(strings[3], strings[24]);                
        put(strings[14], reqparams.getURL());   
        
        reqparams.setParameter(strings[3], strings[22]);                
        put(strings[25], reqparams.getURL());   
        
        reqparams.setParameter(strings[3], strings[23]);                
        put(strings[13], reqparams.getURL());   
        
        // start over with a fresh parameter set
        reqparams.clearParameters();      
        // Embeds the page-build time in milliseconds, so these two URLs change on every request.
        long now = System.currentTimeMillis();
        reqparams.setParameter(strings[3], strings[29]);    
        reqparams.setParameter(strings[16], Long.toString(now));
        reqparams.setParameter(strings[31], strings[28]);
        put(strings[21],reqparams.getURL());
                    
        // Differs from the previous URL only in the strings[31] value; the timestamp and action
        // are kept.
        reqparams.setParameter(strings[31], strings[27]); 
        put(strings[30], reqparams.getURL());
    }
    
    /**
     * Assist in building calendar-specific URLs that depend upon the calendarId
     * @param calendar  the corresponding calendar.
     */
    public void setSourceBean(CalendarDatum calendar) throws Exception {
        this.calendar = calendar;
        
        //figure out the display-name and put it for use in the view
        String localeString = Messages.getLocaleFor(getUserKey());
        // The display name depends on the user's locale, so the same calendar can show different
        // names to different users.
        String displayName = this.calendar.getDisplayName(localeString);
        put(strings[5], displayName);
        
        // Clearing drops everything set in setPageContext, including the timestamp, before the
        // calendar id is added.
        reqparams.clearParameters();
        reqparams.setParameter(strings[10], Long.toString(this.calendar.getId()));
        reqparams.setParameter(strings[3], strings[0]);
        put(strings[7], reqparams.getURL());
        
        reqparams.setParameter(strings[3], strings[12]);
        put(strings[9], reqparams.getURL());
        
        reqparams.setParameter(strings[3], strings[6]);
        put(strings[4], reqparams.getURL());    
             
        // this URL points below the path named after the calendar
        reqparams.setPath(DownloadServlet.servletName + "/" + DownloadServlet.sanitizeQuery(displayName));
        reqparams.setParameter(strings[1], strings[2]);
        reqparams.setParameter(strings[3], strings[11]);
        // Unlike the other URLs, this one is produced with getFullURL.
        put(strings[8], reqparams.getFullURL());   
    }

    /**
     * For a one-character literal, XORs it with 0x4b before decode runs.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x4b;
        }
        return chars;
    }

    // decodes the masked string constants
    private static String decode(char[] chars) {
        // XORs each character in place with a key chosen by its index mod 5 and interns the
        // result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
