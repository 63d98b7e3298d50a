/*
 * HTTP servlet that renders a launch page from an HTML template for the resource named by the
 * 'dnad' request parameter. init takes the shared logger from the service registry, so the main
 * servlet must be started first. It then reads the launch version, template file name and web URL
 * from configuration. doGet checks that dnad is present and contains a slash, fills the template
 * with the version, the HTML-escaped dnad and the web URL, and writes the result. Any failure is
 * logged and answered with an HTML page showing the escaped stack trace rather than an error
 * status.
 */
package com.welrelor.freedom.servlet;

import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.support.ConfigLoader;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.LogSetup;
import com.welrelor.util.Substitutor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the launch page for the application given by the 'dnad' parameter.
 */
public class DnaExternalLaunchServlet extends HttpServlet {
    private String valnoRelWww;
    private String dnaVersion;
    private LeveledLogger logger;
    /**
     * Raw template text whose placeholders are filled by Substitutor from the keys dna_version,
     * dnad and valnorel_www.
     */
    private String template;

    public DnaExternalLaunchServlet() {
        super();
    }

    /**
     * The doGet method of the servlet.
     *
     * @param request  the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException      if an error occurred
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        ServletOutputStream outputStream = response.getOutputStream();
        response.setContentType("text/html");
        try {
            String dnad = request.getParameter("dnad");
            logger.log(136, "Wombat request: dnad=" + dnad);
            if (dnad == null)
                throw new Exception("Parameter 'dnad' missing");

            // Only the presence of a slash is checked; for example "apps/x.jnlp" passes while
            // "x.jnlp" is rejected as malformed.
            int index = dnad.lastIndexOf('/');
            if (index == -1)
                throw new Exception("Malformed url:" + dnad);
            HashMap map = new HashMap();
            map.put("dna_version", dnaVersion);
            // Escaped because dnad comes straight from the client and is inserted into the HTML
            // page.
            map.put("dnad", escapeHtml(dnad));
            map.put("valnorel_www", valnoRelWww);
            outputStream.print(Substitutor.substitute(template, map));
            outputStream.flush();
            
            logger.log(136, "launch successful");
        } catch (Exception e) {
            // A nested try so that a failure while writing the error page is only logged and does
            // not leave doGet.
            try{                
                logger.log(136, e);
                if (e instanceof LocalizedMessage)
                    logger.log(3, e);
                else
                    logger.log(0, e);
                logger.log(0, e);

                StringWriter trace = new StringWriter();
                // The trace is escaped too, since an exception message can carry the raw dnad
                // value, as the malformed-url message does.
                e.printStackTrace(new PrintWriter(trace));
                outputStream.println("<html>");
                outputStream.println("<head><title>ValnoRel Application Launch</title></head>");
                outputStream.println("<body>");
                outputStream.println("<p><h1>Error</h1></p>");
                outputStream.println("<p>");
                outputStream.print(escapeHtml(trace.toString()));
                outputStream.println("</p>");
            } catch (Exception x) {       
                logger.log(136, x);
            }
        }
    }

    /**
     * Initialization
     *
     * @param config the servlet configuration
     * @throws javax.servlet.ServletException if an error occurs
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            logger = ServiceRegistry.getLogger();
            if (logger == null)
                throw new Exception("MainServlet must be initialized first");
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e.getMessage());
        }
        try {
            ConfigProperties config1 = ConfigLoader.load(config);
            config1.setRequireValues(true);
            dnaVersion = config1.getString("Urls.DNALaunchVersion");
            template = TemplateLoader.loadTemplate(config.getServletContext(), config1.getString("Template"));
            		   
            valnoRelWww = config1.getString("Urls.ValnoRelWww");
            ConfigProperties log = config1.subset("Log");
            // Applies the DnaLaunch flag from the Log section to the value 136, which every log
            // call in this servlet uses.
            LogSetup.applyFlag(logger, log, "DnaLaunch", 136);
            logger.logToLevels(1, 136, "DnaExternalLaunchServlet successfully initialized");
        } catch (Exception e) {
        	logger.logToLevels(0, 1, 136, e);
            throw new ServletException(e.getMessage());
        }
    }

    /**
     * Replaces &, <, >, double and single quotes with entities and keeps other characters; e.g.
     * "<a&b>" becomes "&lt;a&amp;b&gt;". Null is returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append("&quot;"); break;
                case '\'': buffer.append("&#39;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }


}
