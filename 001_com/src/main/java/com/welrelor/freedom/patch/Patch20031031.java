/*
 * Runs the backup part of the configuration setup against the data directory, taken as the parent
 * of the directory holding Main.cfg. It does nothing unless the server's properties are a
 * FileConfig pointing at an existing file named exactly Main.cfg. Errors of any kind, a missing
 * grandparent directory among them, are logged rather than thrown out of init.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.ConfigurationSetup;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.FileConfig;
import com.welrelor.util.LeveledLogger;

import java.io.File;

/**
 * This patch runs the backup configuration setup for the data directory
 * that holds the Main.cfg file.
 *
 */
public class Patch20031031 implements Patch {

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
        logger.log(1, "Applying Patch 20031031...");
       
        try {
        
        	ConfigProperties mainCfg = server.getProperties();
        	if( mainCfg instanceof FileConfig ) {
        		String mainCfgPath = ((FileConfig) mainCfg).getPath();
        		File f_mainCfg = new File( mainCfgPath );
        		if( f_mainCfg.exists() && f_mainCfg.getName().equals("Main.cfg") ) {
        			// Climbing two levels turns /opt/data/conf/Main.cfg into /opt/data, which the
        			// setup receives as an absolute path.
        			File ddataFile = f_mainCfg.getParentFile().getParentFile();
        			ConfigurationSetup setup = new ConfigurationSetup(ddataFile.getAbsolutePath(), mainCfg);
        			setup.setupBackup();
        		} 
        	} 
        	
        
       } catch( Throwable ex ) {
            logger.logToLevels(0, 1, "Could not setup Backup configuration:");
            logger.logToLevels(0, 1, ex);
        }

    }

}
