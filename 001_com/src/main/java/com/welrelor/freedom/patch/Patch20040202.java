/*
 * Reads the optional Web.LoginLogo file path, loads the image and, if its width and height can be
 * read, stores them as Web.LoginLogo.Width and Web.LoginLogo.Height through the Configuration
 * service. Without a logo property nothing is done; any failure while loading or saving is caught
 * and logged as a request to set the values by hand.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.j.ImageLoader;

import java.awt.Image;
import java.io.FileInputStream;

/* Fix LoginLogo image dimensions. */
public class Patch20040202 implements Patch {

	public void destroy() { }

	public void init(ServerContext context) throws Exception {
		context.getLogger().log(1, "Applying Patch 20040202...");  
		
		// A null result means no logo is configured and the patch does nothing.
		String logo = context.getProperties().getString("Web.LoginLogo", false);
		try {
			if (logo != null) { // try to determine the image dimensions
				FileInputStream logoStream = new FileInputStream(logo);
				Image img;
				try {
					img = new ImageLoader().loadImage(logoStream);
				} finally {
					// Closed in finally so the file handle is released even when loading throws.
					logoStream.close();
				}
				int width = img.getWidth(null);
				int height = img.getHeight(null);
				// With a null observer, java.awt.Image reports -1 while a dimension is not yet
				// known.
				if (width == -1 || height == -1) {
					LeveledLogger.getInstance().log(0, 
						"Could not determine the image dimension of "+logo+" . Please use a gif or jpg image instead.");
				}else{
				
					UserKey adminKey = null;
					UserEntry adminAccount;
					try {
						adminAccount = context.getSecurityManager().newUser().getEntry();
					} catch (FormattedError e) {
						// Leaves without saving anything when no entry can be made for the
						// setProperty calls.
						return;
					}
					// Values are stored as decimal strings, for example 120 becomes "120".
					context.invokeService("Configuration", "setProperty", adminAccount, "Web.LoginLogo.Width", Integer.toString(width));
					context.invokeService("Configuration", "setProperty", adminAccount, "Web.LoginLogo.Height", Integer.toString(height));
				}
			}
		}catch (Throwable e) { // the image could not be loaded
			// Catches every Throwable, including a missing file or failing service call.
			LeveledLogger.getInstance().log(0, "Could not determine the image dimension of the logo. Please set manually LoginLogo.Width and LoginLogo.Height in Web.cfg");		
		}
	}
}
