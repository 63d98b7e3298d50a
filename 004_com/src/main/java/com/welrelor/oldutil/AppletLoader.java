/*
 * Loads a plugin class named by applet parameters on a background thread and starts it. init lays
 * out one button and launches run, which reads a count parameter and loads one class per numbered
 * parameter while showing progress on the button label. It then hands the last class loaded to
 * startPlugin, which creates it as a Handler and passes it the applet. A button press retries the
 * start while nothing is started, and stop shuts the instance down and resets the state.
 */
package com.welrelor.oldutil;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;

public class AppletLoader extends Applet implements Runnable {

    Button startButton;
    Handler plugin = null;
    boolean started = false;
    int pluginCount;
    /**
     * Holds the class from the last pass of run; startPlugin instantiates it, so it stays null if
     * no class was loaded.
     */
    Class pluginClass;

    private static String[] strings = {
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
    };

    public void init() {
        setLayout(new BorderLayout());
        startButton = new Button(strings[9]);
        add(strings[8], startButton);
        new Thread(this).start();
    }

    public void run() {
        boolean oneIteration = TNode.singleIteration;
        try {
            // A missing or non-numeric count parameter throws NumberFormatException, handled by
            // the catch below. A count of zero skips the loop and leaves pluginClass null, so
            // startPlugin fails and reports it.
            pluginCount = Integer.parseInt(getParameter(strings[3]));
            for (int i = 1; i <= pluginCount; i++) {
                showProgress(i);
                // Each pass replaces pluginClass, so with a count of 3 the classes from parameters
                // 1 and 2 are loaded but only the third is started. With TNode.singleIteration
                // set, the loop stops after parameter 1.
                pluginClass = Class.forName(getParameter(strings[4] + i));
                if (oneIteration) {
                    break;
                }
            }
            startButton.setLabel(strings[2]);
            startPlugin();
        }
        catch (Exception e) {
            startButton.setLabel(strings[1]);
            System.out.println(strings[0] + e);
            System.out.flush();
        }
    }

    boolean startPlugin() {
        try {
            plugin = (Handler)pluginClass.newInstance();
            started = true;
            plugin.handleWith(this);
        }
        catch (Exception e) {
            startButton.setLabel(strings[1]);
            System.out.println(strings[0] + e);
            System.out.flush();
            return false;
        }
        startButton.setLabel(strings[5]);
        return true;
    }

    /**
     * Returns false in every case, even after starting, so the event is reported as not handled.
     */
    public boolean action(Event event, Object o) {
        if (event.target instanceof Button) {
            if (o.equals(strings[2])) {
                if (!started) {
                    if (!startPlugin()) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    void showProgress(int w) {
        startButton.setLabel(strings[6] + w + strings[7] + pluginCount);
    }

    public void stop() {
        if (plugin != null) {
            plugin.handle();
            resetPlugin();
        }
    }

    public void resetPlugin() {
        started = false;
        plugin = null;
        startButton.setLabel(strings[2]);
    }

    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 0x10;
        }
        return c;
    }

    /**
     * XORs each char with a key picked by its index mod 5, and applying it twice restores the
     * input; index 7 gives 7 mod 5 = 2, so that char is XORed with 83.
     */
    private static String decodeString(char[] c) {
        int s = c.length;
        for (int i = 0; i < s; ++i) {
            switch (i % 5) {
            case 0:
                c[i] ^= 42;
                break;
            case 1:
                c[i] ^= 114;
                break;
            case 2:
                c[i] ^= 83;
                break;
            case 3:
                c[i] ^= 57;
                break;
            default :
                c[i] ^= 16;
                break;
            }
        }
        return new String(c).intern();
    }

}
