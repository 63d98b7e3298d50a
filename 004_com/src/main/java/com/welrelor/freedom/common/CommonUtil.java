package com.welrelor.freedom.common;

public class CommonUtil
{
	public static final char fileSeparator='/';
	public static final char datumSeparator='/';
	public static final char urlSeparator='/';
	
	/**
	* Extract the file name contained in a path string ie. /usr/bin/freedom.sh => freedom.sh
	*/
	public static String extractFileName(String filePath)
	{
		int lastslash=filePath.lastIndexOf('/');
		if (lastslash == -1)
			return filePath;
		return filePath.substring(lastslash + 1);
	}

	/**
	* Extract the file name without its extension from a path string ie. /usr/bin/freedom.sh => freedom
	*/
	public static String extractFileNameNoExtension(String filePath)
	{
		int lastslash=filePath.lastIndexOf('/');
		int firstdot=filePath.lastIndexOf('.');
		if (firstdot == -1 || firstdot < lastslash)
			return filePath.substring(lastslash + 1);
		return filePath.substring(lastslash + 1, firstdot);
	}

	/**
	* Remove extension from filename (ie. freedom.sh => freedom)
	*/
	public static String stripFileExtension(String name)
	{
		int lastdot=name.lastIndexOf('.');
		if (lastdot == -1)
			return name;
		return name.substring(0, lastdot);
	}

	/**
	* Extract the extension from a filename (ie. freedom.sh => sh)
	*/
	public static String extractFileExtension(String name)
	{
		int lastdot=name.lastIndexOf('.');
		if (lastdot == -1) return "";
		return name.substring(lastdot + 1);
	}

  /**
	* Extract the parent file path contained in a path string ie. /usr/bin/freedom.sh => /usr/bin
	*/
	public static String getParentFilePath(String filePath)
	{
		if (filePath.endsWith("" + fileSeparator))
			return "" + fileSeparator;
		if (filePath.endsWith("" + datumSeparator))
			return getParentFilePath(filePath.substring(0, filePath.length() - 1));
		return filePath.substring(0, filePath.lastIndexOf(fileSeparator));
	}

	/*
	 * Suffix appended to a vpath that consists of a vroot only.
	 */
	private static String vrootSuffix=decodeText(toXorChars(""));

	/*
	 * Adjust a virtual root directory if necessary. 
	 */
	private static String adjustIfVroot(String vpath)
	{
		if (vpath.length() < 1) return vpath;
		if (vpath.charAt(0) != fileSeparator)
			vpath = fileSeparator + vpath;

		/* If the vpath is just a vroot, add the vroot suffix */
		int firstslash = vpath.indexOf(fileSeparator, 1);
		if (firstslash == -1)
			return vpath + vrootSuffix;
		int secondslash = vpath.indexOf(fileSeparator, firstslash + 1);
		if (secondslash == firstslash + 1)
			return vpath;
		if (secondslash == -1)
			return vpath + fileSeparator;
		return vpath.substring(0, firstslash + 1) + fileSeparator + vpath.substring(firstslash + 1);
	}

	/**
	* A special function to concatenate a vpath with another component. This method makes sure that there is only one
	* slash between the subPath and vpath and it calls {@see adjustIfVroot}.
	* @param vpath The vpath to append to, if needed.
	* @param subPath The path to append to the vpath.
	* @return The combined path.
	*/
	public static String appendVpath(String vpath, String subPath)
	{
		vpath = adjustIfVroot(vpath);
		boolean v1endsOK = vpath.length() > 0 && vpath.charAt(vpath.length()-1) == fileSeparator;
		boolean v2startsOK = subPath.length() > 0 && subPath.charAt(0) == fileSeparator;
		if (v1endsOK && v2startsOK)
			return vpath + subPath.substring(1);
		else if (!v1endsOK && !v2startsOK)
			return vpath + fileSeparator + subPath;
		else
			return vpath + subPath;
	}

	/**
	* Split an address into name and domain, seperated by an @ symbol.
	* @param address The address to split
	* @return A string array where [0] is the local name, and [1] is the domain
	*/
	public static String[] splitAddress(String address)
	{
		String[] array=new String[2];
		int atpos=address.indexOf('@');
		if (atpos == -1)
		{
			array[0]=address;
			return array;
		}
		array[0]=address.substring(0, atpos);
		array[1]=address.substring(atpos+1);
		return array;
	}

 /**
  * Returns true if path is a subfolder (or subfolder + file name) of folder. Both
	* folder and path must have their vpaths adjusted with adjustIfVroot() before
	* calling this method.
  */
	
	public static boolean isSubfolder(String folder, String path)
	{
		int folderSlen = folder.length();
		return path.startsWith(folder) && path.length() > folderSlen
				&& path.charAt(folderSlen) == fileSeparator;
	}

	static private char[] toXorChars(String keyString) {
		char[] chars = keyString.toCharArray();
		if (chars.length < 2 ) chars[0] ^= 'F';

		return chars;
	}

	static private String decodeText(char[] chars) {
		// rather simple, yet not too complex, XOR algorithm
		char[] charList = chars;
		for (int i = 0, y = charList.length; i < y; i++)
		{
			char key;
			switch (i%5) {
				case 0: key = 'w'; break;
				case 1: key = 'd'; break;
				case 2: key = '.'; break;
				case 3: key = 'o'; break;
				default: key = 'F'; break;
			}
			charList[i] = (char) (chars[i] ^ key);
		}
		return new String(charList).intern();
	}
}
