/*
 * Front servlet that routes each request to a named HandlerServlet held in a static map shared by
 * every instance. On the first request it checks FreedomServlet.isReady, and if the system is
 * ready it fills the map once from NewUserSetup.createFolderHandlers. Each handler is initialised
 * with a config that reports a derived servlet name. The handler name comes from a request
 * parameter, or else from the servlet path, trimmed to the text between the last slash and the
 * last dot. When the system was not ready, it writes an HTML page with the escaped error message,
 * an optional stack trace and the start time instead of dispatching.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.util.RequestUtils;
import com.welrelor.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delegates requests to the handler servlets registered by name
 *
 */
public class DispatchServlet extends HttpServlet {
    /**
     * Handler name to initialised HandlerServlet; static, so the static dispatch method can use it
     * without an instance.
     */
    private static HashMap handlers = new HashMap();
    /**
     * started is set by the first loadHandlers call and initialized records readiness at that
     * moment; neither is reset, so a start before readiness keeps serving the error page.
     */
    private static boolean initialized, started;
    public static String basePath = null;
    private static String[] strings = {unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars(""))};
    
    /**
     * Forwards everything to the container's config except the name, so each handler sees its own
     * servlet name.
     */
    private class WrappedServletConfig implements ServletConfig {
	ServletConfig delegate;
	String	      servletName;
	
	private WrappedServletConfig(String servletName,ServletConfig delegate) {
	    this.delegate = delegate;
	    this.servletName = servletName;
	}
	public ServletContext getServletContext()     { return delegate.getServletContext(); }
	public String getInitParameter(String name)   { return delegate.getInitParameter(name);   }
	public Enumeration getInitParameterNames()    { return delegate.getInitParameterNames(); }
	public String getServletName()                { return servletName; }
	}
    
    private void registerHandler(ServletConfig config,String servletName, HandlerServlet handler) throws ServletException {
	// init runs before the handler is stored, so if init throws, the handler is never registered
	// and dispatch can't reach it.
	handler.init(new WrappedServletConfig(servletName + strings[1],config));
	handlers.put(servletName,handler);
    }

    private void loadHandlers() throws ServletException {
	started = true;
	initialized = FreedomServlet.isReady();
	if (!initialized) return;

	synchronized(handlers) {
	    // Rechecked under the lock so that when several threads arrive together, only the first
	    // creates and registers the handlers.
	    if (!handlers.isEmpty()) return;

	    Iterator i = NewUserSetup.createFolderHandlers().entrySet().iterator();
	    while(i.hasNext()) {
		Map.Entry entry = (Map.Entry) i.next();
		registerHandler(getServletConfig(),(String) entry.getKey(), (HandlerServlet) entry.getValue());
		}
	    }

	}
    
    protected void service(HttpServletRequest request,HttpServletResponse response)
          throws ServletException, IOException {
    	if(!started) {
    	    loadHandlers();
    	}
    	
    	if (initialized) {
    	    String servletName = request.getParameter(strings[3]);
    	    // With no parameter the path decides: "/app/contacts.do" has its last slash at 4 and
    	    // its last dot at 13, so substring(5,13) gives "contacts".
    	    if(servletName == null) servletName = request.getServletPath();
    	    else servletName = "" + servletName;
    	    int pathtypeIndex = servletName.lastIndexOf('.');
    	    int dirIndex = servletName.lastIndexOf('/');
    	    
    	    servletName = servletName.substring(dirIndex+1,pathtypeIndex);
    	    dispatch(servletName,request,response);
	    return;
    	}
    	
	// The error text is HTML-escaped before it is placed in the page.
	String message = StringUtils.linkTypeNamesPlain(StringUtils.escapeHtml(FreedomServlet.getErrorMessage()));
	
        response.setContentType(strings[4]);
	RequestUtils.setCacheHeaders(request,response,false);
        Writer out = response.getWriter();
	
        out.write(strings[7]);
        out.write(strings[9]+message);

	String trace = FreedomServlet.getStackTrace();
	// The trace block is written only when a stack trace was recorded.
	if (trace != null) {
	    trace = StringUtils.escapeHtml(trace);
	    out.write(strings[10]+trace);
	    }

	// The start time is printed through Date.toString in the server's default time zone.
	out.write(strings[8] + (new Date(FreedomServlet.getStartTime())) + strings[2]);
	out.write(strings[5]);
	out.write(strings[6]);
        out.flush();
        out.close();
	
	return;
    }
    /**
     * An unknown name throws a ServletException carrying that name, so a request never falls
     * through unanswered.
     */
    static void dispatch(String servletName, HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {
        HandlerServlet dispatchTo = (HandlerServlet) handlers.get(servletName);
        if (dispatchTo == null) {
            throw new ServletException(strings[0]+servletName);
        }
        dispatchTo.service(request,response);
    }
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x4e;
        return chars;
    }
    /**
     * Each character is XORed with one of five keys chosen by its index modulo five, and the
     * result is interned.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 98; break;
                case 1: key = 25; break;
                case 2: key = 30; break;
                case 3: key = 1; break;
                default: key = 78; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
