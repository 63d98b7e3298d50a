/*
 * Chooses the login logo and exposes its URL and size as the page-scope variables logo_url,
 * logo_width and logo_height, which LogoTei declares. Only whether the Web.LoginLogo property is
 * present matters, because its value is never put into the URL.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LogoTag
  extends TagSupport
{
  public int doStartTag()
    throws JspException
  {
    try
    {
      int width;
      int height;
      String logoUrl = null;
      // Any failure while reading the property is swallowed and treated as no custom logo.
      try
      {
        logoUrl = ServiceRegistry.getContext().getProperties().getString("Web.LoginLogo", false);
      }
      catch (Throwable t) {}
      if (logoUrl == null)
      {
        // With no configured logo, the built-in image is used at its fixed size of 180 by 127.
        logoUrl = "images/valnorel.gif";
        width = 180;
        height = 127;
      }
      else
      {
        ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, this.pageContext);
        urlBuilder.clearParameters();
        urlBuilder.setServletName(HomeServlet.homePage);
        urlBuilder.setParameter("Action", "ViewLogo");
        // A configured logo is served through the home servlet's ViewLogo action, and its width
        // and height fall back to 180 and 127 when unset.
        logoUrl = urlBuilder.buildUrl();
        width = ServiceRegistry.getContext().getProperties().getInt("Web.LoginLogo.Width", 180);
        height = ServiceRegistry.getContext().getProperties().getInt("Web.LoginLogo.Height", 127);
      }
      this.pageContext.setAttribute("logo_url", logoUrl);
      this.pageContext.setAttribute("logo_width", new Integer(width));
      this.pageContext.setAttribute("logo_height", new Integer(height));
      
      return 1;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new JspException("AccountTag: " + ex.getMessage());
    }
  }
}
