/*
 * Seeds default anti-spam keys into the main configuration when they are not yet set. init picks
 * the file and opens the editor field. add then writes each key both to that file and to the
 * in-memory server properties, so the two stay in step.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.ConfigFileEditor;
import com.welrelor.util.FileConfig;
import com.welrelor.util.ConfigProperties;

import java.io.File;

public class Patch20031229 implements Patch {
	private ConfigFileEditor editor;
	private ConfigProperties serverProperties;
	
	public void destroy() throws Exception {
	}
	
	private void add(String name,String value) throws Exception {
		editor.setEntry(name,value);
		serverProperties.put(name,value);
	}
	
	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1,"Applying Patch 20031229...");
		serverProperties = server.getProperties();
		// The Bayes switch acts as the marker: if it already has a raw value, every key below is
		// skipped.
		if (serverProperties.getRawString("Mail.AntiSpam.Bayes.use",false) == null) {
			if (serverProperties instanceof FileConfig) {
				String mainCfgPath = ((FileConfig)serverProperties).getPath();
				File file = new File(mainCfgPath);
				// Only an existing file named exactly Main.cfg is edited; any other configuration
				// path leaves the settings untouched.
				if (file.exists() && file.getName().equals("Main.cfg")) {
					editor = new ConfigFileEditor(file);
					
					add("Mail.AntiSpam.Bayes.use","TRUE");
					add("Mail.AntiSpam.Bayes.EnableLearning","TRUE");
					add("Mail.AntiSpam.Bayes.DataFile","$(DESKNOWDATA)/mail/nospam/nospam.adb");
					add("Mail.AntiSpam.Bayes.DefaultProbabilityThreshold","0.7");

					add("Mail.AntiSpam.DNSBL.Service.1","bl.spamcop.net");
					add("Mail.AntiSpam.DNSBL.Service.2","relays.ordb.org");
					add("Mail.AntiSpam.DNSBL.Service.3","sbl-xbl.spamhaus.org");
					add("Mail.AntiSpam.DNSBL.Reject","FALSE");
					
					add("Mail.AntiSpam.CopySpamToPOP3","TRUE");
				}
			}
		}
	}
	
	
}
