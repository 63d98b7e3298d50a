/*
 * Points the POP3 and SMTP SSL key store settings at files in the data ssl folder, and writes a
 * copy of a bundled default key store for each. init stores the server field, opens an editor on
 * the main configuration file and calls add once per setting. add relies on that field for the
 * temp directory and the live properties. Any error, including a missing resource, is logged and
 * not rethrown.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.model.ContactFields;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.ConfigFileEditor;
import com.welrelor.util.FileConfig;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.ConfigProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Patch20040115 implements ContactFields,Patch {
	ServerContext server;
	public void destroy() throws Exception {
	}

	public void init(ServerContext server) throws Exception {
		LeveledLogger logger = server.getLogger();
        logger.log(1,"Applying Patch 20040115...");
        this.server = server;
        try {
			ConfigProperties properties = server.getProperties();
			if (properties instanceof FileConfig) {
				String mainCfgPath = ((FileConfig)properties).getPath();
				File file = new File(mainCfgPath);

				ConfigFileEditor editor = new ConfigFileEditor(file);
				add(editor,"Mail.EmbeddedServer.POP3SSLKeyStore","pop3keystore");
				add(editor,"Mail.EmbeddedServer.SMTPSSLKeyStore","smtpkeystore");
			}
		} catch (Throwable ex) {
			logger.logToLevels(0,1,"Could not setup POP3 and SSL keystore configuration:");
			logger.logToLevels(0,1,ex);
		}
        
   }
   
    /**
     * Writes the setting first, then copies the bundled resource into ssl under the temp
     * directory, using the store name as the file name (for example smtpkeystore). Both streams
     * are closed in finally blocks even when the copy fails.
     */
    private void add(ConfigFileEditor editor,String propertyName,String storename) throws Exception {
    	editor.setEntry(propertyName,"$(DESKNOWDATA)/ssl/" + storename);
		String resourceName = "/resources/keystore/default.keystore";
		InputStream in = getClass().getResourceAsStream(resourceName);
		if (in == null) {
			throw new Exception("Resource not found: " + resourceName);
		}
    	File sslRoot = new File(server.getTempDirectory(),"ssl");
    	sslRoot.mkdirs();
    	try {
    		FileOutputStream out = new FileOutputStream(new File(sslRoot,storename));
    		try {
    			StreamCopier.getInstance().copy(in,out);
    		} finally {
    			out.close();
    		}
    	} finally {
    		in.close();
    	}

    	server.getProperties().setProperty(propertyName,"$(DESKNOWDATA)/ssl/" + storename);
    }
}
