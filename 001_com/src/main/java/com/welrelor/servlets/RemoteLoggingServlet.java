/*
 * Accepts HTTP POST bodies and writes each one as a single log entry at a dedicated level. It
 * answers with a small HTML page that says OK or ERROR. init must run first: it loads
 * configuration from servlet resources or a file, builds the logger from the Log subset, and
 * enables the remote level so these entries get written.
 */
package com.welrelor.servlets;

import app.common.StreamCopier;

import com.welrelor.util.ConfigProperties;
import com.welrelor.util.FileConfig;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.LogSetup;
import com.welrelor.util.ResourceProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads HTTP POST requests and logs them to the server log
 * (Level 0x81)
 */

public class RemoteLoggingServlet extends HttpServlet {
    public static final int REMOTE_LOG_LEVEL = 129;
    /**
     * Assigned only in init; doPost depends on it.
     */
    protected LeveledLogger logger;

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.setContentType("text/html");
        //... prevent caching
        res.setHeader("Cache-Control", "no-cache, no-store"); // HTTP/1.1
        res.setHeader("Pragma", "no-cache"); // HTTP/1.0
        res.setHeader("Expires", "0"); // prevents caching at the proxy server

        // Headers are all set before anything is written, since they cannot change once the
        // response output is committed.
        PrintWriter out = new PrintWriter(res.getOutputStream());
        String title = "RemoteLoggingServlet";
        out.println("<html>");
        out.println("<head><title>" + title + "</title></head>");
        out.println("<body>");
        try {
            StringWriter sw = new StringWriter();
            // The whole body is read into memory before logging, so one POST yields exactly one
            // log entry whatever line breaks it contains.
            StreamCopier.copyChars(req.getReader(), sw);
            sw.close();
            String dataString = sw.toString();
            logger.log(REMOTE_LOG_LEVEL, dataString);
            out.println("OK");
        } catch (Exception x) {
            logger.log(0, x);
            out.println("ERROR");
        }
        out.println("</body>");
        out.flush();
        out.close();
    }

    public void init(ServletConfig config) throws javax.servlet.ServletException {
        try {
            // Load the configuration
            ConfigProperties props;
            // CfgRes takes precedence, so CfgFile is ignored when both are given; with neither,
            // initialization fails.
            if (config.getInitParameter("CfgRes") != null) {
                props = new ResourceProperties(config); // obtain the config elements through the servlet config
            } else {
                String fileName = config.getInitParameter("CfgFile");
                if (fileName != null) {
                    props = new FileConfig(fileName); // obtain the config elements from a file
                } else {
                    throw new Exception("Cfg parameter not specified (CfgRes or CfgFile)");
                }
            }
            props.setRequireValues(true);
            logger = LogSetup.createLogger(props.subset("Log"));
            logger.enableLevel(REMOTE_LOG_LEVEL, "REMOTE"); // Enable the writing of HTTP requests message type
            logger.log(1, "RemoteLoggingServlet successfully initialized");
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only the message is passed on, so the original stack trace appears solely through
            // printStackTrace above.
            throw new ServletException(ex.getMessage());
        }
    }

}
