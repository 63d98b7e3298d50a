/*
 * Loads named audio clips in the background and plays them by name. loadClipsAsync starts a daemon
 * AudioPlayerThread, which fills the clips table through loadClip and then puts itself into
 * threadTracker. pause polls that queue with the given wait, so a caller can block until loading
 * has finished. playClip reads the table the loader writes.
 */
package com.welrelor.util;

import com.welrelor.oldutil.BlockingObjectQueue;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;
import java.util.Hashtable;

public class AudioPlayer {
	/**
	 * Maps each clip name (a property suffix) to its AudioClip; the loader thread writes it and
	 * playClip reads it.
	 */
	Hashtable clips = new Hashtable();
	private static final String defaultName;
	/**
	 * Receives the loader thread once its pass over the properties ends.
	 */
	BlockingObjectQueue threadTracker = new BlockingObjectQueue();
	private static String label = decodeString(decodeChars(""));

	static {
		defaultName = decodeString(decodeChars(""));
	}

	public void loadClipsAsync(PropertySource properties,
			final Applet targetApplet, final SharedCounters targetLog) {
		Thread t = new AudioPlayerThread(this, label,
				properties, targetApplet, targetLog);
		// A daemon thread, so a load still in progress does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	public void playClip(String clipName) {
		AudioClip clip = (AudioClip) clips.get(clipName);
		// A name that is unknown or not yet loaded plays nothing and raises no error.
		if (clip != null) clip.play();
	}

	public void pause(long maxWait) throws InterruptedException {
		threadTracker.poll(maxWait);
	}

	protected AudioClip loadClip(Applet targetApplet, URL baseURL)
	throws Exception {
		// The loader thread calls this once per configured URL and logs any exception it throws.
		return targetApplet.getAudioClip(baseURL);
	}
	
	// first step of the string constant decoding
	private static char[] decodeChars(String codedChars) {
		char[] cc = codedChars.toCharArray();
		if (cc.length < 2) {
			cc[0] ^= 44;
		}
		return cc;
	}
	
	// XORs each char with a key that cycles every five positions
	private static String decodeString(char[] codedChars) {
		for (int i = 0, n; i < (n = codedChars.length); i++)
			codedChars[i] ^= i % 5 == 0 ? 40 : (i % 5 == 1 ? 46 : (i % 5 == 2 ? 31 : (i % 5 == 3 ? 78 : 44)));
		return new String (codedChars).intern();
	}
	
}
