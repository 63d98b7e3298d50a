/*
 * Worker thread that fills an AudioPlayer's clip table from properties. It lists the property keys
 * under a fixed prefix and turns each value into a URL relative to the applet's code base. It
 * loads that URL through AudioPlayer.loadClip and stores the clip under the key's suffix. A
 * failure is logged at level 0 and skipped. At the end the thread puts itself into the player's
 * threadTracker.
 */
package com.welrelor.util;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;
import java.util.Enumeration;

class AudioPlayerThread extends Thread {
	private final SharedCounters flogger;
	private final Applet applet;
	private final PropertySource prop;
	private final AudioPlayer ap;
	private static String prefix = decodeString(decodeChars(""));

	AudioPlayerThread(AudioPlayer ap1, String label, PropertySource properties,
			Applet targetApplet1, SharedCounters targetLog) {
		super (label);
		ap = ap1;
		prop = properties;
		applet = targetApplet1;
		flogger = targetLog;
	}
	
	public void run() {
		final boolean singleTry = PropertySource.singleIteration;
		Enumeration e = prop.suffixesWithPrefix(prefix);
		
		while (e.hasMoreElements()) {
			try {
				// With no applet the base is null, so new URL accepts the property value only as
				// an absolute spec.
				final URL baseURL = 
					applet != null ? 
						applet.getCodeBase() 
						: null;
				
				String key = (String)e.nextElement();
				final String clipName = key;
				// The bare suffix stays the clip name, and the full key is rebuilt only to read
				// the file name. For example, suffix "beep" is stored as "beep", while its value
				// is read from prefix + "beep".
				key = prefix + key;
				String name = prop.getString(key);
				URL url = new URL(baseURL, name);
				AudioClip clip = ap.loadClip (applet, url);
				ap.clips.put(clipName, clip);
			} catch (Exception e2) {
				e2.printStackTrace();
				flogger.logException (0, e2);
				// With singleIteration set, the first failure also skips every remaining clip.
				if (singleTry) break;
			}
		}
		// Runs after the loop whether or not loads failed, so AudioPlayer.pause still sees
		// completion.
		ap.threadTracker.put (this);
	}
	
	// first step of the string constant decoding
	private static char[] decodeChars(String codedChars) {
		char[] cc = codedChars.toCharArray();
		if (cc.length < 2) {
			cc[0] ^= 106;
		}
		return cc;
	}
	
	// XORs each char with a key that cycles every five positions
	private static String decodeString(char[] codedChars) {
		for (int i = 0, n; i < (n = codedChars.length); i++)
			codedChars[i] ^= i % 5 == 0 ? 91 : (i % 5 == 1 ? 91 : (i % 5 == 2 ? 14 : (i % 5 == 3 ? 73 : 106)));
		return new String (codedChars).intern();
	}
	
}
