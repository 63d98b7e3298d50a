package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.util.ConfigFileEditor;
import com.welrelor.util.FileProperties;
import com.welrelor.util.PropertySource;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Installs bundled resources and records their locations in the configuration.
 */
public class Patch20040115 implements Patch, ContactFields {
    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };
    
    ServerContext context;
    
    /**
     * Install a bundled resource, setting the property that points to it.
     */
    private void installResource(final ConfigFileEditor config,
    		final String key, final String name) throws Exception {
    	/* set key/value in config file */
    	config.setValue(key, strings[1].concat(name));
    	
		final String resourcePath = strings[2];
		
		InputStream is = getClass().getResourceAsStream(resourcePath);
		
		if (is == null) {
			throw new Exception(strings[0].concat(resourcePath));
		}
		
		File targetDir = new File(context.getHomeDirectory(), strings[3]);
		
		targetDir.mkdirs();
		
		final File file = new File(targetDir, name);
		
		final FileOutputStream fos = new FileOutputStream(file);

		/* copy the resource into the target file */
		StreamCopier.getThreadInstance().copy(is, fos);
		is.close();
		fos.close();
		
		context.getConfigStore().setProperty(key, strings[1].concat(name));
    }
    
    public void apply(ServerContext context) throws Exception {
        final AbstractLogger c = context.getRegistry();
        c.logMessage(1, strings[7]);
        
        this.context = context;

    	try {
    		final PropertySource store = context.getConfigStore();
    		
    		if (!(store instanceof FileProperties)) {
    			return;
    		}
    		
    		// already configured
    		if (store.getString(strings[8], false) != null) {
    			return;
    		}
    			
    		
	        final String configPath = ((FileProperties) store).getPath();
	
	        final File config = new File(configPath);
	        
	        final ConfigFileEditor ceditor = new ConfigFileEditor(config);
	        
	        installResource(ceditor, strings[8], strings[9]);
	        installResource(ceditor, strings[6], strings[4]);
    	} catch (Throwable t) {
    		c.logToTwoLevels(0, 1, strings[5]);
    		c.logExceptionToTwoLevels(0, 1, t);
    		// ... try to continue.
    	}
    }
    
    /** Trivial string encoder. */
    private static char[] encodeChars(final String str) {
        final char[] chars = str.toCharArray();
        
        if (chars.length < 2) {
            chars[0] ^= 0xc;
        }
        
        return chars;
    }
    
    /** Trivial string decoder. */
    private static String decodeString(final char[] chars) {
        final char[] results = chars;
        
        for (int i = 0, len = results.length; (len = len) > i; i++) {
            results[i] ^= (new char[] {'r', 'P', '\n', '\u0002', '\f'})[i % 5];
        }
        
        return new String(results).intern();
    }
}
