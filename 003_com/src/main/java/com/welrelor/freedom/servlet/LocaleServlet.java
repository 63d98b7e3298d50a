package com.welrelor.freedom.servlet;

import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.web.HandlerServlet;
import com.welrelor.util.StringEscaper;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives the pages' scripts the texts of the session user's language (the default language
 * without a session): the JavaScript object <code>i18n</code> of the message catalog's keys.
 */
public class LocaleServlet extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Map texts = new HashMap();
        try {
            ResourceBundle bundle = MessageCatalog.getBundle(
                    MessageCatalog.getUserLocaleName(HandlerServlet.getUserKey(request.getSession(false))));
            for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                texts.put(key, bundle.getString(key));
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
        writeScript(response, "i18n", texts);
    }

    /** Writes <code>var name = {"key": "value", ...};</code> as the response. */
    static void writeScript(HttpServletResponse response, String name, Map values) throws IOException {
        response.setContentType("text/javascript; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.print("var " + name + " = {");
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            out.print('"');
            StringEscaper.escape(new StringReader(String.valueOf(entry.getKey())), out);
            out.print("\": \"");
            StringEscaper.escape(new StringReader(String.valueOf(entry.getValue())), out);
            out.print(it.hasNext() ? "\", " : "\"");
        }
        out.println("};");
    }
}
