/*
 * Routes download requests by the DownloadType parameter. File goes to the controller's "file"
 * handler and Attachment to its "attachment" handler. A missing value raises ServletException. An
 * unknown value is logged at level 0 and then raises ServletException.
 */
package com.welrelor.freedom.web;

import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends HttpServlet {
    public static final String attachmentDownloadType = "Attachment";
    public static final String fileDownloadType = "File";
    public static final String downloadTypeParam = "DownloadType";
    public static String servletName;

    /**
     * Replaces '&' with "and" first and then '?' with "[qs]". For example, "a&b?c" becomes
     * "aandb[qs]c".
     */
    public static String sanitizeQuery(String qst)
    {
        qst = TextUtil.replace(qst, "&", "and");
        qst = TextUtil.replace(qst, "?", "[qs]");
        return qst;
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        servletName = config.getServletName();
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String downloadType = request.getParameter("DownloadType");

        if (downloadType == null) {
            throw new ServletException("Parameter missing: DownloadType");
        }

        // The comparison is exact and case-sensitive. The literals equal fileDownloadType and
        // attachmentDownloadType.
        if (downloadType.equals("File"))
            ControllerServlet.dispatchRequest("file", request, response);
        else if (downloadType.equals("Attachment"))
            ControllerServlet.dispatchRequest("attachment", request, response);
        else {
            LeveledLogger.getInstance().log(0, "Invalid download type: " + downloadType);

            throw new ServletException("Invalid download type: " + downloadType);
        }
    }
}
