package com.welrelor.freedom.support;

import com.welrelor.util.ConfigProperties;
import com.welrelor.util.FileConfig;
import com.welrelor.util.ResourceProperties;

import javax.servlet.ServletConfig;

/**
 * Reads the configuration that a servlet's init parameters name: CfgRes, a resource of the web
 * application, or else CfgFile, a file path.
 */
public class ConfigLoader {

    public static ConfigProperties load(ServletConfig config) throws Exception {
        if (config.getInitParameter("CfgRes") != null)
            return new ResourceProperties(config);
        String path = config.getInitParameter("CfgFile");
        if (path == null)
            throw new Exception("Cfg parameter not specified (CfgRes or CfgFile)");
        return new FileConfig(path);
    }
}
