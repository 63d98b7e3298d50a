/*
 * ServletConfig that reports its own servlet name and passes init parameters, their names and the
 * servlet context through to a wrapped config.
 */
package com.welrelor.freedom.web;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

class ControllerServletConfig
    implements ServletConfig
{

    /**
     * The controller and marker arguments are not kept; only the name and the wrapped config are
     * stored.
     */
    ControllerServletConfig(ControllerServlet controller, String servletName, ServletConfig config, ControllerMarker marker)
    {
        this(controller, servletName, config);
    }

    public String getServletName()
    {
        return servletName;
    }

    public Enumeration getInitParameterNames()
    {
        return wrappedConfig.getInitParameterNames();
    }

    public String getInitParameter(String name)
    {
        return wrappedConfig.getInitParameter(name);
    }

    public ServletContext getServletContext()
    {
        return wrappedConfig.getServletContext();
    }

    private ControllerServletConfig(ControllerServlet controller, String servletName, ServletConfig wrappedConfig)
    {
        this.wrappedConfig = wrappedConfig;
        this.servletName = servletName;
    }

    ServletConfig wrappedConfig;
    String servletName;
}
