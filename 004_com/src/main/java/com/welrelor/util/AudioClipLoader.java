package com.welrelor.util;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

/**
 * Loads audio clips through the superclass when an applet is given,
 * otherwise through <code>Applet.newAudioClip</code>.
 */
public class AudioClipLoader
  extends AudioPlayer
{
  protected AudioClip loadClip (Applet applet, URL url)
    throws Exception
  {
    return (applet != null ? super.loadClip (applet, url) : Applet.newAudioClip (url));
  }

}
