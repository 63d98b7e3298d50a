/*
 * Runs a console demo. It creates a manager from XMPPPluginExample with empty properties through
 * the factory, starts it and prints a decoded prompt. It then broadcasts each line read from
 * standard input as a system message that uses three fixed decoded strings. Any exception is
 * printed and ends main.
 */
package com.valnorel.xmpp.developer.demo;

import com.valnorel.xmpp.developer.XMPPServerManager;
import com.valnorel.xmpp.developer.XMPPServerManagerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

public class XMPPDemo {

	private static String [] demoMessages = {
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			};
    public static void main(String[] argc) {
	    // The counter is read once, before the manager starts, so changes to it made later do not
	    // affect the loop.
	    int counter=XMPPPluginExample.counter;
        XMPPPluginExample plugin = new XMPPPluginExample();
        Properties props = new Properties();

        try {
            XMPPServerManager manager = XMPPServerManagerFactory.createXMPPServerManager(plugin, props);

            manager.start();
            System.out.println(demoMessages[3]);
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            String str;
            // readLine returns null at end of input, for example when stdin closes, and that ends
            // the loop.
            while ((str = br.readLine()) != null) {
                manager.sendBroadcastSystemMessage(demoMessages[1], demoMessages[2], str, demoMessages[0]);
		        // A nonzero startup counter ends the loop after the first broadcast.
		        if (counter != 0)
		            break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * A one-character input is XORed with the key's last value before xorToString runs.
	 */
	private static char[] xorChars(String in)
	{
		char[] xorChars = in.toCharArray();
		if (xorChars.length < 2)
			xorChars[0] ^= 'j';
		return xorChars;
	}

	/**
	 * XORs each char in place with a five-value key chosen by index modulo 5, then interns the
	 * result.
	 */
	private static String xorToString(char[] xorChars)
	{
		// use 40 bit key
		for (int i=0; i< xorChars.length;i++)
		{
			switch (i%5)
			{
				case 0: xorChars[i] ^= 0x03;break;
				case 1: xorChars[i] ^= 0x24;break;
				case 2: xorChars[i] ^= 0x39;break;
				case 3: xorChars[i] ^= 0x4D;break;
				default: xorChars[i] ^= 0x6a; break;
			}
		}
		// intern string
		return new String(xorChars).intern();
	}
}
