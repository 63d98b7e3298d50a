/*
 * Changes log settings through a single Configuration setProperties call. It removes five Log
 * keys, sets four others to "TRUE", and does nothing if a user entry cannot be obtained from the
 * security manager.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.model.FormattedError;

import java.util.ArrayList;
import java.util.HashMap;

public class Patch20040216 implements Patch{
	
	public void destroy() throws Exception { }

	public void init(ServerContext context) throws Exception {	
		context.getLogger().log(1, "Applying Patch 20040216...");
		UserKey adminKey = null;
		try {
			// Called only to test that an entry can be made; on FormattedError the patch returns
			// without changes.
			context.getSecurityManager().newUser().getEntry();
		} catch (FormattedError e) {
			return;
		}
		
		ArrayList toRemove = new ArrayList();
		toRemove.add("Log.Mail");
		toRemove.add("Log.MailDebug");
		toRemove.add("Log.EmbeddedMailServer");
		toRemove.add("Log.EmbeddedMailServerDebug");
		toRemove.add("Log.SMTP");
		
		// Each new key is set to the string "TRUE".
		HashMap props = new HashMap();
		props.put("Log.MailIngestion", "TRUE");
		props.put("Log.SMTPIn", "TRUE");
		props.put("Log.POP3", "TRUE");
		props.put("Log.ExternalPOP3", "TRUE");
		// Requests a fresh entry and passes the additions and removals together in one call.
		context.invokeService("Configuration", "setProperties", context.getSecurityManager().newUser().getEntry(), props, toRemove);
	}
}
