package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Extra info class for the file tag
*/
public class FileTei extends TagExtraInfo implements TeiClasses
{
	/**
	* name base variable
	*/
	private static final String nameBase = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the full filename, with extention
	*/
	public static final String FULLNAME = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the filename without extension
	*/
	public static final String NAME = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the last modification date
	*/
	public static final String MODIFIED = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the size of the file
	*/
	public static final String SIZE = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the file extension
	*/
	public static final String EXTENSION = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the download link
	*/
	public static final String LINK_DOWNLOAD =
		decodeString(toXoredChars(""));
	/**
	* Variable name for the open link
	*/
	public static final String LINK_OPEN =
		decodeString(toXoredChars(""));
	/**
	* Variable name for the lock status of the file
	*/
	public static final String IS_LOCKED = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the lock status of the file, locked by same user
	*/
	public static final String IS_LOCKED_THIS_USER = decodeString(
		toXoredChars(""));
	/**
	* Variable name that states if the file can be unlock by this user
	*/
	public static final String CAN_UNLOCK = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the flag telling if the file is HTML
	*/
	public static final String IS_HTML = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the icon of the file
	*/
	public static final String ICON = decodeString(
		toXoredChars(""));
	/**
	* Variable name of owner, if file is locked
	*/
	public static final String LOCK_OWNER = decodeString(
		toXoredChars(""));
	/**
	* Variable name of the lock date, if file is locked
	*/
	public static final String LOCK_TIME = decodeString(
		toXoredChars(""));
	/**
	 * Variable name for the lock link.
	 */
	public static final String LINK_LOCK = decodeString(
		toXoredChars(""));
	/**
	 * Variable name for the unlock link.
	 */
	public static final String LINK_UNLOCK = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the edit link
	*/
	public static final String LINK_EDIT = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the view link
	*/
	public static final String LINK_VIEW = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the view link with content link
	*/
	public static final String LINK_VIEWWITHCONTENT = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the update link
	*/
	public static final String LINK_UPDATE = decodeString(
		toXoredChars(""));
	/**
	* Variable name for the delete link
	*/
	public static final String LINK_DELETE =
		decodeString(toXoredChars(""));

	/**
	 * VariableInfo array for this tag
	 */
	static VariableInfo vinfo[] =
	{
		new VariableInfo(FULLNAME, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//0
		new VariableInfo(MODIFIED, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//1
		new VariableInfo(SIZE, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//2
		new VariableInfo(ICON, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//3
		new VariableInfo(LINK_DOWNLOAD, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//4
		new VariableInfo(LINK_OPEN, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//5
		new VariableInfo(IS_LOCKED, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//6
		new VariableInfo(IS_LOCKED_THIS_USER, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//7
		new VariableInfo(CAN_UNLOCK, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//8
		new VariableInfo(LOCK_OWNER, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//9
		new VariableInfo(LOCK_TIME, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//10
		new VariableInfo(LINK_LOCK, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//11
		new VariableInfo(LINK_UNLOCK, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//12
		new VariableInfo(LINK_EDIT, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//13
		new VariableInfo(IS_HTML, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//14
		new VariableInfo(LINK_VIEW, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//15
		new VariableInfo(LINK_VIEWWITHCONTENT, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//16
		new VariableInfo(LINK_UPDATE, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//17
		new VariableInfo(LINK_DELETE, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//18
		new VariableInfo(NAME, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED),//19
		new VariableInfo(EXTENSION, decodeString(
			toXoredChars("")), true, VariableInfo.NESTED)//20
		};



	/**
	* return the variable info array
	*/
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}


	private final static char[] toXoredChars(String str) {

		char[] theChars = str.toCharArray();
		if (theChars.length < 2) {
			theChars[0] ^= 0x6A;
		}
		return theChars;

	}

	private final static String decodeString(char[] extXoredChars) {

		int i = 0;
		int len = extXoredChars.length;
		char[] theChars = extXoredChars;

		while (i < (len = len)) {
			switch (i % 5) {
				case 0:
					theChars[i] = (char)(theChars[i] ^ 0x6D);
					break;
				case 1:
					theChars[i] = (char)(theChars[i] ^ 0x3E);
					break;
				case 2:
					theChars[i] = (char)(theChars[i] ^ 0x45);
					break;
				case 3:
					theChars[i] = (char)(theChars[i] ^ 0x30);
					break;
				case 4:
					theChars[i] = (char)(theChars[i] ^ 0x6A);
					break;
			}

			i++;
		}

		return new String(theChars).intern();
	}



}
