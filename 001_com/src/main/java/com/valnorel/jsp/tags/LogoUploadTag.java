/*
 * Writes the home-servlet URL for the UploadLogo action straight into the page output where the
 * tag stands, instead of storing it in a variable.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class LogoUploadTag
  extends TagSupport
{
  public int doStartTag()
    throws JspException
  {
    try
    {
      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, this.pageContext);
      urlBuilder.setServletName(HomeServlet.homePage);
      urlBuilder.clearParameters();
      urlBuilder.setParameter("Action", "UploadLogo");
      String url = urlBuilder.buildUrl();
      this.pageContext.getOut().print(url);
      
      // 0 is SKIP_BODY, so any body given to the tag is ignored.
      return 0;
    }
    catch (Throwable ex)
    {
      // Failures are logged and rethrown as a JspTagException that carries only the message,
      // including an IOException from printing.
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("LogoUploadTag: " + ex.getMessage());
    }
  }
}
