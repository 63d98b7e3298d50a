/*
 * Loads an audio clip through the given applet when there is one, and otherwise straight from the
 * URL through Applet's static factory.
 */
package com.welrelor.util;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

public class AudioLoader extends SoundPlayer
{
	@Override
	protected AudioClip loadClip(Applet applet, URL url)
		throws Exception
	{
		AudioClip clip;
		if (applet != null)
			clip = super.loadClip(applet, url);
		else
			clip = Applet.newAudioClip(url);
		return clip;
	}
	
}
