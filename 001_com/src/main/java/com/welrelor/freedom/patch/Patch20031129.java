/*
 * Runs the self-registration part of the configuration setup for the data directory two levels
 * above Main.cfg. The properties must come from a FileConfig whose file exists and whose name
 * equals Main.cfg exactly, case included; otherwise the patch does nothing. Any Throwable raised
 * on the way, a missing grandparent directory included, is caught and logged, so init never
 * throws.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.ConfigurationSetup;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.FileConfig;
import com.welrelor.util.LeveledLogger;

import java.io.File;

/**
 * This patch runs the self registration configuration setup for the data
 * directory that holds the Main.cfg file.
 *
 */
public class Patch20031129 implements Patch {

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
        logger.log(1, "Applying Patch 20031129...");
       
        try {
        
        	ConfigProperties mainCfg = server.getProperties();
        	if( mainCfg instanceof FileConfig ) {
        		String mainCfgPath = ((FileConfig) mainCfg).getPath();
        		File f_mainCfg = new File( mainCfgPath );
        		if( f_mainCfg.exists() && f_mainCfg.getName().equals("Main.cfg") ) {
        			// With /opt/data/conf/Main.cfg the setup is given /opt/data as its absolute
        			// data path.
        			File ddataFile = f_mainCfg.getParentFile().getParentFile();
        			ConfigurationSetup setup = new ConfigurationSetup(ddataFile.getAbsolutePath(), mainCfg);
        			setup.setupSelfRegistration();
        		} 
        	} 
        	
        
       } catch( Throwable ex ) {
            logger.logToLevels(0, 1, "Could not setup SelfRegistration configuration:");
            logger.logToLevels(0, 1, ex);
        }

    }

}
