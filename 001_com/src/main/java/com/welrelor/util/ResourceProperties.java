package com.welrelor.util;

import javax.servlet.ServletConfig;

/**
 * The configuration file that a servlet's CfgRes init parameter names: a resource of the web
 * application, read from where the container unpacked it (with its %INCLUDE% files beside it).
 */
public class ResourceProperties extends FileConfig {

    public ResourceProperties(ServletConfig config) throws Exception {
        super(config.getServletContext().getRealPath(config.getInitParameter("CfgRes")));
    }
}
