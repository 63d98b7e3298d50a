/*
 * Background thread that loads every sound listed under one property prefix. For each sub-key it
 * reads the href, resolves it against the applet's code base, loads the clip through the owning
 * SoundPlayer and stores it in the owner's table under that sub-key. It then puts itself on the
 * owner's loaderTracker, which lets SoundPlayer.sleep stop waiting.
 */
package com.welrelor.util;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;
import java.util.Enumeration;

class SoundLoader extends Thread {
	
	final TypedProperties prop;
	final Applet applet;
	final AbstractLogger logger;
	final SoundPlayer owner;

	private static String threadName = xorDecode (xorChars (""));

	SoundLoader (SoundPlayer player, String theme, TypedProperties prop, Applet applet, AbstractLogger logger) {
		// The theme argument becomes the thread name.
		super (theme);
		this.owner = player;
		this.prop = prop;
		this.applet = applet;
		this.logger = logger;
	}
	
	@Override
	public void run () {
		boolean b = AbstractLogger.quiet;
		Enumeration en = prop.subKeys (threadName);
		while (en.hasMoreElements ()) {
			try {
				URL cBase;
				// Without an applet the base URL is null, so each href must be an absolute URL.
				if (applet != null) {
					cBase = applet.getCodeBase ();
					if (b) {
						cBase = null;
					}
				} else {
					cBase = null;
				}
				String soundType = (String) en.nextElement ();
				String soundHRef = prop.getString (threadName + soundType);
				URL soundURL = new URL (cBase, soundHRef);
				AudioClip clip = owner.loadClip (applet, soundURL);
				
				owner.sounds.put (soundType, clip);
			} catch (Exception e) {
				e.printStackTrace ();
				logger.logErrorAt (0, e);
				if (b) {
					break;
				}
			}
		}

		// Reached even when some sounds failed, so a caller waiting in sleep is released.
		owner.loaderTracker.put (this);
	}

	private static char[] xorChars (String s) {
		char[] ret = s.toCharArray();
		if (ret.length < 2) {
			ret[0] ^= 'F';
		}
		return ret;
	}

	private static String xorDecode (char[] dsc) {
		for (int i = 0; i < dsc.length; i++) {
			switch (i % 5) {
				case 0: dsc[i] ^= 27; break;
				case 1: dsc[i] ^= '_'; break;
				case 2: dsc[i] ^= 29; break;
				case 3: dsc[i] ^= 'I'; break;
				default: dsc[i] ^= 'F';
			}
		}
		return new String (dsc).intern ();
	}
}
