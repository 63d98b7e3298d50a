/*
 * An abstract command entry, kept out of lists, that all subclasses build on by implementing
 * createNewDatum to produce the actual datum. Every instance shares one icon path.
 */
package com.welrelor.freedom.common;

public abstract class CommandNewDatum extends Datum implements Command {

	private static String iconPath = decrypt(enc(""));

	String className;

	public CommandNewDatum(String name) {
		super(name);
	}

	/**
	 * Always false, so these entries are kept out of list views.
	 */
	public boolean isListVisible() {
		return false;
	}

	/**
	 * Creates the new 'real' datum for this item.
	 */
	public abstract Datum createNewDatum() throws Exception;

	public String getIconResourcePath() {
		return iconPath;
	}

	private static char[] enc(String s) {
		char[] e = s.toCharArray();
		if (e.length < 2)
			e[0] ^= 0x1f;
		return e;
	}

	private static String decrypt(char[] e) {
		int j = e.length;
		for (int i = 0; i < j; i++)
			e[i] = (char) (e[i] ^ ((i % 5 == 0) ? 67 : (i % 5 == 1) ? 44
					: (i % 5 == 2) ? 33 : (i % 5 == 3) ? 109 : 31));
		return new String(e).intern();
	}

}
