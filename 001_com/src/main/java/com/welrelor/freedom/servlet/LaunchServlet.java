/*
 * HTTP servlet that returns the client launch page, with the template and its values prepared once
 * in init and substituted on each request. init reads the client version, server URL and launch
 * URL from the Urls section into launchParams, then loads the ClientLaunch template. The launch
 * URL is taken from ValnoRelLaunch when present and from ValnoRelWww otherwise. doGet accepts only
 * name=client, turns off client caching, fills the template and writes it. Any failure there is
 * rethrown as a ServletException.
 */
package com.welrelor.freedom.servlet;

import com.welrelor.freedom.support.ConfigLoader;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.LogSetup;
import com.welrelor.util.Substitutor;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the client launch page.
 */
public class LaunchServlet extends HttpServlet {


    LeveledLogger logger;
    /**
     * Filled only in init; every doGet passes it to the substitution, so its keys must match the
     * template placeholders.
     */
    HashMap launchParams;
    String clientTemplate;
    ConfigProperties config;

    public LaunchServlet() {
        super();
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            response.getOutputStream();
            response.setContentType("text/html");

            // Prevent client caching
            response.setHeader("Cache-Control", "no-cache, no-store");
            response.setHeader("Pragma", "no-cache");
            // An Expires value of 0 is not a valid date, which HTTP clients treat as already
            // expired.
            response.setHeader("Expires", "0");

            String val = request.getParameter("name");
            if (!val.equals("client")) {
                throw new Exception("name must be 'client': " + val);
            }

            String data = Substitutor.substitute(clientTemplate, launchParams);
            response.getOutputStream().print(data);
        } catch (Exception ex) {
            throw new ServletException(ex);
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
            this.config = ConfigLoader.load(config);
            this.config.setRequireValues(true);

            // Taken from LeveledLogger directly rather than from the service registry; a null here
            // aborts init with the message below.
            logger = LeveledLogger.getInstance();
            if (logger == null)
                throw new Exception("MainServlet must be initialized first");
            ConfigProperties urls = this.config.subset("Urls");
            launchParams = new HashMap();
            launchParams.put("client_version", urls.getString("ValnoRelClientVersion"));
            launchParams.put("valnorel_server", urls.getString("ValnoRelServer"));

            // A null result falls back to ValnoRelWww, so the ValnoRelLaunch entry is optional.
            String valnoRel = urls.getRawString("ValnoRelLaunch", false);
            if (valnoRel == null)
                valnoRel = urls.getString("ValnoRelWww");
            launchParams.put("valnorel_www", valnoRel);
            clientTemplate = TemplateLoader.loadTemplate(config.getServletContext(), this.config
                    .getString("ClientLaunch"));
            ConfigProperties log = this.config.subset("Log");
            LogSetup.applyFlag(logger, log, "DnaLaunch", 136);
            logger.log(1, "LaunchServlet successfully initialized");
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e.getMessage());
        }
    }

}
