/*
 * Hosts a plugin inside an AWT applet. init lays out a single button and starts a background
 * thread, and run reads a count parameter and resolves a class from each numbered parameter.
 * startApplet then instantiates the class that was resolved last as an AppletPlugin and calls its
 * init with this host. The button label shows loading progress, readiness or failure, and pressing
 * it starts the plugin again when none is running. stop calls the plugin's no-argument init, and
 * reset clears the handler and running flag so that a later press can create a fresh instance.
 */
package com.welrelor.oldutil;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;

public class AppletHost extends Applet implements Runnable {
	AppletPlugin handler = null;
	boolean running = false;

	Button button;
	int paramCount;
	Class appletClass;

	public void init() {
		
		setLayout(new BorderLayout());
		button = new Button(strings[6]);
		add(strings[5],button);

		// Loading runs on its own thread so init returns without waiting for the parameter reads
		// and class lookups.
		new Thread(this).start();
	}
	public void run() {
		
		boolean s = SyncQueue.enabled;

		try {
			// A missing or non-numeric count throws here and ends in the failure label. A count of
			// zero skips the loop and leaves appletClass null, so newInstance in startApplet
			// throws and is reported there.
			paramCount = Integer.parseInt(getParameter(strings[1]));
			for (int i = 1; i <= paramCount; i++) {
				updateProgress(i);
				appletClass = Class.forName(getParameter(strings[4] + i));

				if (s) break;
			}
			button.setLabel(strings[0]);
			startApplet();
		} catch (Exception e) {
			button.setLabel(strings[3]);
			System.out.println(strings[2] + e);
			System.out.flush();
		}
	}
	boolean startApplet() {
		try {
			handler = (AppletPlugin)appletClass.newInstance();

			// running is set before handler.init. If init throws, the method returns false but
			// running stays true, so a button press will not try again until reset is called.
			running = true;
			handler.init(this);
		} catch (Exception e) {
			button.setLabel(strings[3]);
			System.out.println(strings[2] + e);
			System.out.flush();
			return false;
		}

		button.setLabel(strings[7]);
		return true;
	}
	public boolean action(Event e,Object o) {
		
		// Only a button event whose argument equals the ready label starts the plugin, and only
		// when none is running. The event is reported as unhandled in every case.
		if (e.target instanceof Button && o.equals(strings[0])) {
			if (!running) {
				if (!startApplet()) return false;
			}
		}

		return false;
	}
	void updateProgress(int i) {
		
		button.setLabel(strings[8] + i + strings[9] + paramCount);
	}
	public void stop() {
		// With no handler yet created, stop leaves everything unchanged.
		if (handler != null) {
			handler.init();
			reset();
		}
	}
	public void reset() {
		
		running = false;
		handler = null;
		button.setLabel(strings[0]);
	}
	//======================================================================
	private static String[] strings = new String[] {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};
	//======================================================================
	private static char[] toChars(String s) {
		char[] result = s.toCharArray();

		if (result.length < 2) {
			result[0] = (char)(result[0] ^ 0x2e);
		}
		return result;
	}
	//======================================================================
	private static String decode(char[] s) {
		for (int i = 0, len = s.length; i < len; i++) {
			int c = s[i];
			switch (i % 5) {
				case 0:	
					c = c ^ 0x31;
					break;
				case 1:	
					c = c ^ 0x62;
					break;
				case 2:	
					c = c ^ 0x74;
					break;
				case 3:	
					c = c ^ 0x73;
					break;
				default:
					c = c ^ 0x2e;
					break;
			}
			s[i] = (char)c;
		}
		return (new String(s)).intern();
	}
	//======================================================================
}
