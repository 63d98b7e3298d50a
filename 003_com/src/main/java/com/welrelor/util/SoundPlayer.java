package com.welrelor.util;

import com.welrelor.oldutil.SyncQueue;
import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;
import java.util.Hashtable;

/**
 * Loads sound clips in the background and plays them by key.
 */

public class SoundPlayer {

	Hashtable sounds = new Hashtable ();
	SyncQueue loaderTracker = new SyncQueue ();
	
	private static String threadName = xorDecode (xorChars (""));
	private static final String keyPrefix = xorDecode (xorChars (""));
	
	/**
	 * Starts a SoundLoader thread to asynchronously load the sounds specified in the passed-in property list.
	 * The loader reports its completion to this instance's sleep method.
	 */
	public void startLoading (TypedProperties prop, Applet applet, AbstractLogger logger) {
		SoundLoader loader = new SoundLoader (this, threadName, prop, applet, logger);
		loader.setDaemon (true);
		loader.start ();
	}

	/**
	 * If a sound has been loaded for the specified "key", then play it now.
	 */	
	public void play (String ref) {
		AudioClip clip = (AudioClip) sounds.get (ref);
		if (clip != null) {
			clip.play ();
		}
	}
	
	/**
	 * Waits for the sound loader to finish, at most for the given time.
	 * 
	 * @param timeout	Maximum time to wait, if sound-loading hasn't finished.
	 */
	public void sleep (long timeout) throws InterruptedException {
		loaderTracker.pollTimeout (timeout);
	}
	
	protected AudioClip loadClip (Applet applet, URL clip) throws Exception {
		return applet.getAudioClip (clip);
	}

	private static char[] xorChars (String s) {
		char[] ret = s.toCharArray();
		if (ret.length < 2) {
			ret[0] ^= 'O';
		}
		return ret;
	}

	private static String xorDecode (char[] dsc) {
		for (int i = 0; i < dsc.length; i++) {
			switch (i % 5) {
				case 0: dsc[i] ^= 'k'; break;
				case 1: dsc[i] ^= '}'; break;
				case 2: dsc[i] ^= 'V'; break;
				case 3: dsc[i] ^= 'N'; break;
				default: dsc[i] ^= 'O';
			}
		}
		return new String (dsc).intern ();
	}
}
