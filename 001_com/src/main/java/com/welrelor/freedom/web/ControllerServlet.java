/*
 * Front servlet that maps each request path to a registered BaseServlet controller by action name.
 * On init, if server startup succeeded, the static controller map shared by all instances is
 * filled once from the bootstrap's web modules. Each controller is initialised with a config named
 * after its action. service takes the action from the request path and hands it to
 * dispatchRequest. If startup failed, service instead writes an HTML error page with the startup
 * error, its stack trace and the time of failure.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerBootstrap;
import com.welrelor.freedom.bootstrap.ServerServlet;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.account.MailSender;
import com.welrelor.freedom.text.StringTable;
import com.welrelor.util.TextUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ControllerServlet extends HttpServlet
{

    public ControllerServlet()
    {
    }

    /**
     * Looks the action up in the shared controller map; an action with no registered controller
     * fails with a ServletException that names it.
     */
    static void dispatchRequest(String action, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        BaseServlet controller = (BaseServlet)controllers.get(action);
        if(controller == null)
        {
            throw new ServletException("Invalid controller: " + String.valueOf((new StringBuffer(String.valueOf(action)))));
        } else
        {
            controller.setCacheHeaders(request, response);
            return;
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        if(initialized)
        {
            // The action is the text between the last slash and the last dot, so a path of
            // /mail/Inbox.do yields Inbox. The path must therefore contain a dot after its last
            // slash.
            String path = request.getServletPath();
            int ext = path.lastIndexOf('.');
            dispatchRequest(path.substring(path.lastIndexOf('/') + 1, ext), request, response);
        } else
        {
            response.setContentType("text/html");
            Writer writer = response.getWriter();
            writer.write("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><title>Worksphere - Error</title></head><body>");
            writer.write("<h1>Error</h1><p>Worksphere did not start correctly because of the following error:<br>\n" + String.valueOf(TextUtil.escapeHtml(ServerServlet.getInitError())));
            String trace = ServerServlet.getFailureTrace();
            if(trace != null)
                writer.write("<p>Following is the full stack trace of the error:<br>" + String.valueOf(TextUtil.escapeHtml(trace)));
            writer.write(String.valueOf((new StringBuffer("</p><p>The error occurred at ")).append(new Date(ServerServlet.getStartFailureTime())).append(" </p>")));
            writer.write("<p>Worksphere needs to be restarted.</p>");
            writer.write("</body></html>");
            writer.flush();
            writer.close();
        }
    }

    public void init(ServletConfig servletConfig)
        throws ServletException
    {
        super.init(servletConfig);
        initialized = ServerServlet.isInitialized();
        if(initialized)
        {
            synchronized(controllers)
            {
                // The map is static and shared by every instance, so it is filled only while empty
                // and under its own lock; a later init finds it populated and registers nothing.
                if(controllers.isEmpty())
                {
                    ServiceRegistry.getFactory();
                    Iterator itor = ServerBootstrap.getWebModules().entrySet().iterator();
                    do
                    {
                        if(!itor.hasNext())
                            break;
                        java.util.Map.Entry entry = (java.util.Map.Entry)itor.next();
                        registerController(servletConfig, (String)entry.getKey(), (BaseServlet)entry.getValue());
                    } while(true);
                }
            }
            try
            {
                // The property key comes from the string table. This code only ever switches the
                // footer flag on, never off, and any exception while reading it leaves the flag as
                // it was.
                boolean appendFooter = ServiceRegistry.getContext().getProperties().getBoolean(StringTable.lookup(6917529028216140801L), false);
                if(appendFooter)
                    MailSender.appendFooter = appendFooter;
            }
            catch(Exception exception) { }
        }
    }

    private void registerController(ServletConfig config, String action, BaseServlet controller)
        throws ServletException
    {
        // Each controller gets a wrapping config whose servlet name is the action plus .do, so
        // Inbox becomes Inbox.do. Its init parameters and servlet context come from this servlet's
        // own config.
        controller.init(new ControllerServletConfig(this, String.valueOf((new StringBuffer(String.valueOf(action)))).concat(".do"), config, null));
        controllers.put(action, controller);
    }

    private static boolean initialized = false;
    private static HashMap controllers = new HashMap();

}
