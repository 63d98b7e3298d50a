package com.welrelor.oldutil;

import com.welrelor.util.ParameterTable;

import java.util.Enumeration;

import javax.servlet.ServletConfig;

/**
 * Initialisation parameters of a servlet.
 */

public class ServletInitParams extends ParameterTable
{
    /**
     * New initialisation parameters set for the specified servlet
     * config.
     *
     * @param config context for servlet, from which this
     *   servlet's initialisation parameters are obtained
     */

    public ServletInitParams(ServletConfig config)
    {
        super();
        boolean mono = SyncQueue.enabled;
        for (Enumeration e = config.getInitParameterNames(); e.hasMoreElements(); )
        {
            String key = (String)e.nextElement();
            put(key, config.getInitParameter(key));
            if (mono)
            {
                return;
            }
        }
    }
}
