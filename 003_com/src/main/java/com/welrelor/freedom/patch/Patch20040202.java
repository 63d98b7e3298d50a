/*
 * Reads an image file named by a server property, measures it, and stores its width and height as
 * text through two ctx.invokeWithThreeArgs calls tied to the current user key. Log messages and
 * call arguments come from the strings table, which is filled at class load by toXorChars followed
 * by fromXorChars. When the property is unset, nothing happens after the start log. Any Throwable
 * raised inside the try block is logged rather than rethrown.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ui.ImageLoader;

import java.awt.Image;
import java.io.FileInputStream;

/**
 * Reads the configured image file and stores its width and height.
 */
public class Patch20040202 implements Patch {

	private static String[] strings = {

//	0 : 
	fromXorChars(toXorChars("")),
//	1 : 
	fromXorChars(toXorChars("")),
//	2 : 
	fromXorChars(toXorChars("")),
//	3 : 
	fromXorChars(toXorChars("")),
//	4 : 
	fromXorChars(toXorChars("")),
//	5 : 
	fromXorChars(toXorChars("")),
//	6 : 
	fromXorChars(toXorChars("")),
//	7 : 
	fromXorChars(toXorChars("")),
//	8 : 
	fromXorChars(toXorChars(""))

	};

	public void apply(ServerContext ctx) throws Exception {

		ctx.getErrorLogger().logMessageAt(1, strings[0]);

		// A null result means the property is unset, and the try block then does nothing.
		String filename = ctx.getProperties().getProperty( strings[8], false);

		try {

			if (filename != null) {

				FileInputStream fis = new FileInputStream( filename );

				ImageLoader imageLoader = new ImageLoader();
				Image image = imageLoader.loadImage( fis );

				int width = image.getWidth(null);
				int height = image.getHeight(null);

				// AWT's getWidth and getHeight return -1 while a dimension is not yet known, so
				// values are stored only when both are known.
				if ((width != -1) && (height != -1)) {

					UserKey userKey = null;

					try {
						// If no user key can be obtained, the LogicException ends the patch
						// quietly with nothing stored.
						userKey = ctx.getSettings().getUserKeyHolder().getUserKey();
					} catch (LogicException expected) {
						return;
					}

					// Both calls share the target strings[7], strings[4] and the user key, and
					// differ in the name and value passed; a 640 by 480 image sends "640" and then
					// "480".
					ctx.invokeWithThreeArgs(strings[7], strings[4], userKey, strings[6], Integer.toString(width));
					ctx.invokeWithThreeArgs(strings[7], strings[4], userKey, strings[3], Integer.toString(height));

					// With the flag clear, the method returns after storing. With the flag set, it
					// goes on to the log below, which is otherwise reached only when a dimension
					// is -1.
					if (!PatchDbUtil.stopRequested) {
						return;
					}
				}

				AbstractLogger.getInstance().logMessageAt(0, strings[2] + filename + strings[1]);
			}
		} catch (Throwable ignore) {
			// This catches errors as well as exceptions from opening or decoding the file, and
			// logs a fixed level-0 message without the filename.
			AbstractLogger.getInstance().logMessageAt(0, strings[5]);
		}
	}

	public void release() {
		// nothing to do
	}


	/**
	 * When the array is shorter than two chars, element 0 is XORed with 15; longer texts are
	 * returned unchanged.
	 */
	private static char[] toXorChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (15 ^ chars[0]);
		}
		return chars;
	}

	/**
	 * Each char is XORed in place with a key chosen by position modulo 5 (15, 121, 69, 85, then
	 * 15), so position 6 uses 121; the result is interned.
	 */
	private static String fromXorChars(char[] text) {
		int xorLen = text.length;
		for (int i=0; i<xorLen; i++) {
			int xorChar;
			switch(i % 5) {
				case 0: xorChar = 15; break;
				case 1: xorChar = 121; break;
				case 2: xorChar = 69; break;
				case 3: xorChar = 85; break;
				default: xorChar = 15; break;
			}
			text[i] = (char) (text[i] ^ xorChar);
		}
		return (new String(text)).intern();
	}
	

}
