package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DispatchServlet;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.WrappedException2;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.ContextBaseTag;

import java.io.InputStream;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A JSP tag that allows for graceful overrides of theme resources.
 */

public class ThemeResTag extends TagSupport {
  
	/** Resource path
         */
	String res;
	
	/** Set resource path
         * @param s source path of  the resource
         */
	public void setRes(String s) {
		this.res = BpathGetter.replaceBpathString(pageContext, s.trim());
                res = res.trim();
	}
	
	/** Development mode flag
         */
        public static boolean devMode = false;
	
	/**
	 * Get the default theme string from the user's preferences, or the base theme if there
	 * is no user preference.
	 * 
	 * @return Default theme for the user (globally) 
	 */
	public static String getBaseThemeFromPreferences(HttpSession session) {
		String theme = null;
                if (session!=null || devMode)
                    try {
                        theme = BaseServlet.getUserPreference(session, strings[11], strings[9], strings[10]);
                    } catch(Exception e) {
                        Log.logErrorAtLevel(2, e);
                    }
                
                if(theme == null) {
                    theme = strings[10];
                }
                
                String baseTheme = strings[8] + theme;
                if (DispatchServlet.basePath != null)
                    baseTheme = DispatchServlet.basePath + baseTheme;
                return baseTheme;
	}
	
	/**
	 * Given a theme relative resource, attempt to find a theme-specific override of this
	 * resource. If no such override exists return the resource itself.
	 * 
	 * @param pageContext
	 * @param resource Theme relative resource
	 * @return Location of proper themed resource
	 */
	public static String getThemeRes(PageContext pageContext, String resource)
        {
                boolean devMode = ThemeResTag.devMode;
		try {
                    if ( resource.startsWith(strings[3])){
                        return resource;
                    }
                    // Get the theme base
                    String baseTheme = null;
                    HttpSession session = pageContext.getSession();
                    if (session != null) {
                            baseTheme = (String) session.getAttribute(strings[5]);
                    }
                    if (baseTheme == null) { // based on user preferences
                        baseTheme = getBaseThemeFromPreferences(session);
                    }
                    // Determine if an override version of the resource exists,
                    // starting with the user's preferred theme and degrading its path segments.
                    String cacheKey = baseTheme + '/' + resource;
                    ServerContext sc = RuntimeState.getService();
                    if ( sc == null){ // no service available
                        return cacheKey;
                    }
                    String resTest = (String)sc.getCachedValue(strings[2], cacheKey);
                    if ( resTest == null ){
                        while (true) {
                            resTest = baseTheme + '/' + resource;
                            InputStream is = pageContext.getServletContext().getResourceAsStream("" + resTest);
                            if(is != null) {
                                    // We found the path!
                                    is.close();
                                    if (!devMode) break;
                            }
                            // Attempt to degrade the path segments
                            resTest = null; // reset
                            int si = baseTheme.lastIndexOf('/');
                            if (si == -1){
                                String msg = strings[4] + resource + strings[0] + baseTheme;
                                AbstractLogger.getInstance().logMessageAt( 
                                    (resource.endsWith(strings[1])
                                    ?0:2) , msg);
                                resTest = resource;
                                break;
                            }else{
                                baseTheme = baseTheme.substring(0,si); // degrade one chunk each time.
                            }
                            if (devMode) break;
                        }
                        RuntimeState.getService().recordMetric(strings[2], cacheKey, resTest, 1L, -1L, -1L);
                    }
                    
                    return resTest;
		} catch(Exception e) {
			throw new WrappedException2(e);
		}
	}
	
	/** JSP tag implementation
         */
	public int doStartTag() throws JspException
        {
		try {
			String res = getThemeRes(pageContext, this.res);
                        if (BpathGetter.get(pageContext,strings[6],false) !=null){
                            res = ContextBaseTag.getContextBase(pageContext)+'/'+res;
                        }
			pageContext.getOut().print(res);
			return SKIP_BODY;
		} catch (Throwable e) {
                    AbstractLogger.getInstance().logErrorAt(0, e);
                    throw new JspTagException(strings[7] + e.getMessage());
		}
	}
        
    private static String[] strings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
    };
    
    private static char[] toXorChars(String s) {
        char[] data = s.toCharArray();
        if (data.length < 2) data[0] ^= (char)0x65;
        return data;
    }
    
    private static String xorDecode(char[] data){      
        int len = data.length;
        for (int m = 0; len > m; m++){
            data[m] ^= (char)((m % 5 == 0) ? 0x64 : (m % 5 == 1) ? 0x0c : (m % 5 == 2) ? 0x05 : (m % 5 == 3) ? 0x4f : 0x65);
        }
        return (new String(data)).intern();
    }
}
