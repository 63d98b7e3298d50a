/*
 * Prints the server version string read through ServerBootstrap in place of the tag and skips any
 * body; a failure is logged at level 0 and rethrown as a JspTagException carrying the original
 * message.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.api.ServerBootstrap;
import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class VersionTag extends TagSupport {
    public int doStartTag() throws JspException {
        try {
            String version = ServerBootstrap.readVersion();
            pageContext.getOut().print(version);
            return SKIP_BODY;
        } catch (Exception e) {
            LeveledLogger.getInstance().log(0, e);
            throw new JspTagException("VersionTag: " + e.getMessage());
        }
    }

}
