/*
 * Runs the Messenger part of the configuration setup on the data directory, which is the
 * grandparent of the Main.cfg file the server's properties were loaded from. Nothing happens when
 * the properties are not file based, the file does not exist, or its name is not exactly Main.cfg
 * (the match is case-sensitive). Any failure, including a path too short to have a grandparent, is
 * caught and logged rather than thrown out of init.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.ConfigurationSetup;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.FileConfig;
import com.welrelor.util.LeveledLogger;

import java.io.File;

/**
 * This patch runs the Messenger configuration setup for the data directory
 * that holds the Main.cfg file.
 *
 */
public class Patch20030426 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
        //This patch can't be undone
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        LeveledLogger logger = server.getLogger();
        logger.log(1, "Applying Patch 20030426...");
       
        try {
                	
        	ConfigProperties mainCfg = server.getProperties();
        	if( mainCfg instanceof FileConfig ) {
        		String mainCfgPath = ((FileConfig) mainCfg).getPath();
        		File f_mainCfg = new File( mainCfgPath );
        		if( f_mainCfg.exists() && f_mainCfg.getName().equals("Main.cfg") ) {
        			// Two levels up from the file: for example /opt/data/conf/Main.cfg gives
        			// /opt/data.
        			File ddataFile = f_mainCfg.getParentFile().getParentFile();
        			ConfigurationSetup setup = new ConfigurationSetup(ddataFile.getAbsolutePath(), mainCfg);
        			setup.setupMessenger();
        		} 
        	} 

        } catch( Throwable ex ) {
            logger.logToLevels(0, 1, "Could not setup Messenger configuration:");
            logger.logToLevels(0, 1, ex);
        }

    }

}
