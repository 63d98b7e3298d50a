/*
 * Exposes the stored virus-scan settings to the tag body as page attributes and adds a link that
 * posts updates to the home servlet with Action UpdateScanPrefs. Values come from a ViewSettings
 * object found under Home_ScanPreferences. The attribute names are written as literals here and
 * must match those declared in VirusScanPreferencesTei.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.ViewSettings;
import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class VirusScanPreferencesTag extends TagSupport {
    public int doStartTag() throws JspException {
        try {
            // If no object is found under this name, the next call throws a NullPointerException,
            // which the catch turns into a JspException.
            ViewSettings preferences = (ViewSettings) pageContext.findAttribute("Home_ScanPreferences");
            pageContext.setAttribute("virusscan_isenabled", Boolean.valueOf(preferences.hasName()));
            String command = preferences.getName();
            // Placeholder replacement only runs on a non-null command; a null command still
            // reaches escapeCommand.
            if (command != null) {
                command = TextUtil.replacePlaceholder(command, "{0}", "%FILE%");
            }
            pageContext.setAttribute("virusscan_command", TextUtil.escapeCommand(command));
            // Response type and success code are stored as decimal strings, so 3 becomes "3",
            // while delay stays an Integer; these match the types declared for the names.
            pageContext.setAttribute("virusscan_responsetype", Integer.toString(preferences.getPageIndex()));
            pageContext.setAttribute("virusscan_successcode", Integer.toString(preferences.getTotal()));
            pageContext.setAttribute("virusscan_delay", Integer.valueOf(preferences.getPageSize()));
            pageContext.setAttribute("virusscan_usequotes", Boolean.valueOf(preferences.isFlag()));
            ServletUrlBuilder urlMaker = new WapUrlBuilder(this, pageContext);
            urlMaker.setServletName(HomeServlet.homePage);
            urlMaker.clearParameters();
            urlMaker.setParameter("Action", "UpdateScanPrefs");
            String url = urlMaker.buildUrl();
            pageContext.setAttribute("virusscan_linkupdate", url);
            // EVAL_BODY_INCLUDE lets the body read the attributes set above.
            return EVAL_BODY_INCLUDE;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new JspException("VirusScanPreferencesTag: " + t.getMessage());
        }
    }
}
