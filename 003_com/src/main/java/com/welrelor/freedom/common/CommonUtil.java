/*
 * Static helpers for '/'-separated paths: extracting file names and extensions, finding a parent
 * path, joining virtual paths, splitting an address at '@', and testing for a subfolder.
 */
package com.welrelor.freedom.common;

/**
 * miscellanous static utility methods
 */
public class CommonUtil {

	public static final char fileSeparator = '/';

	public static final char datumSeparator = '/';

	public static final char urlSeparator = '/';

	public static String extractFileName(String filePath) {
		// Example: "a/b.txt" gives "b.txt"; a path with no slash is returned whole.
		int pos = filePath.lastIndexOf('/');

		if (pos == -1) {
			return filePath;
		}

		return filePath.substring(pos + 1);
	}

	public static String extractFileNameNoExtension(String filePath) {
		int posSlash = filePath.lastIndexOf('/');
		int posDot = filePath.lastIndexOf('.');

		// A dot before the last slash belongs to a directory, so "d.x/f" gives "f"; with no slash,
		// posSlash is -1 and substring starts at 0.
		if ((posDot == -1) || (posDot < posSlash)) {
			// no dot, return name
			return filePath.substring(posSlash + 1);
		}

		return filePath.substring(posSlash + 1, posDot);
	}

	/**
	 * Strips file sepc. Result may be path.
	 */
	public static String stripFileExtension(String filePath) {
		// Uses the last dot anywhere: "a/b.tar.gz" gives "a/b.tar".
		int pos = filePath.lastIndexOf('.');
		if (pos == -1)
			return filePath;
		return filePath.substring(0, pos);
	}

	public static String extractFileExtension(String filePath) {
		int pos = filePath.lastIndexOf('.');
		if (pos == -1)
			return "";
		return filePath.substring(pos + 1);
	}

	public static String getParentFilePath(String filePath) {
		// Trailing slashes are removed recursively, so "/a/b/" gives "/a" and "/a" gives "". The
		// trimmed path must contain '/', or substring(0, -1) throws.
		if (filePath.equals("/"))
			return "/";
		if (filePath.endsWith("/"))
			return getParentFilePath(filePath.substring(0, filePath.length() - 1));
		return filePath.substring(0, filePath.lastIndexOf('/'));
	}

	private static String vrootSuffix = decrypt(enc(""));

	/**
	 * Adds a leading slash, then looks at the first segment: "/x" gets vrootSuffix and "/x/y"
	 * becomes "/x/y/". "/x/y/z" becomes "/x//y/z", while a path that already has "//" after the
	 * first segment, and an empty path, are returned unchanged.
	 */
	private static String adjustIfVroot(String vpath) {
		if (vpath.length() < 1)
			return vpath;
		if (vpath.charAt(0) != '/')
			vpath = "/" + vpath;

		int p = vpath.indexOf('/', 1);
		if (p == -1)
			return vpath + vrootSuffix;

		int q = vpath.indexOf('/', p + 1);
		if (q == p + 1) {
			return vpath;
		}

		if (q == -1)
			return vpath + '/';
		else
			return vpath.substring(0, p + 1) + '/' + vpath.substring(p + 1);
	}

	/**
	 * takes care of leading/trailing slashes
	 */
	public static String appendVpath(String vpath1, String appendix) {
		vpath1 = adjustIfVroot(vpath1);
		int len = vpath1.length();
		// p and q record a trailing and a leading slash so the join has exactly one: "/x//y" plus
		// "z" gives "/x//y/z".
		boolean p = ((len > 0) && (vpath1.charAt(len - 1) == '/'));
		boolean q = ((appendix.length() > 0) && (appendix.charAt(0) == '/'));
		String res;
		if (p && q)
			res = vpath1 + appendix.substring(1);
		else if (!p && !q)
			res = vpath1 + '/' + appendix;
		else
			res = vpath1 + appendix;
		return res;
	}

	public static String[] splitAddress(String addr) {
		String[] rc = new String[2];
		// Splits at the first '@': "u@h" gives {"u", "h"}; with no '@', the second element stays
		// null.
		int p = addr.indexOf('@');
		if (p == -1) {
			rc[0] = addr;
			return rc;
		}

		rc[0] = addr.substring(0, p);
		rc[1] = addr.substring(p + 1);
		return rc;
	}

	/**
	 * returns 'true' if 'listener' is a subfolder of 'changeVpath'
	 */
	public static boolean isSubfolder(String changeVpath, String listenerVpath) {
		// "/a" against "/a/b" is true; "/ab" is false because the character after the prefix is
		// 'b', and an equal path is false.
		int l = changeVpath.length();
		if (!listenerVpath.startsWith(changeVpath))
			return false;
		int l2 = listenerVpath.length();
		if (l2 <= l)
			return false;
		return (listenerVpath.charAt(l) == '/');
	}

	private static char[] enc(String s) {
		char[] e = s.toCharArray();
		if (e.length < 2)
			e[0] ^= 0x46;
		return e;
	}

	private static String decrypt(char[] e) {
		int j = e.length;
		for (int i = 0; i < j; i++)
			e[i] = (char) (e[i] ^ ((i % 5 == 0) ? 53 : (i % 5 == 1) ? 25
					: (i % 5 == 2) ? 77 : (i % 5 == 3) ? 64 : 70));
		return new String(e).intern();
	}

}
