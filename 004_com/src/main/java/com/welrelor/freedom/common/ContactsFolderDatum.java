/*
 * A folder node in the contacts tree that works out its access rights and localized names from its
 * place in the tree. canCreate, canWrite and canDelete resolve their flags in order: flags set
 * through setAccessFlags, then the flags of a linked share, then those of the nearest
 * ContactsFolderDatum ancestor, and otherwise ShareSettings.ACCESS_FLAGS_ALL. Display names and
 * paths look up the raw name in the TRANSLATION_GROUP section of Messages. A folder whose parent,
 * or would-be parent, is a RootDatum counts as the base folder: it cannot be shared and its
 * display path is the translated BASE_NAMEPATH.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

public class ContactsFolderDatum extends Datum implements Shareable
{
	public static final String shareGroup;
	/**
	 * Used as switch values in getAccessDescription and also as indexes into the boolean flag
	 * arrays read by canCreate, canWrite and canDelete.
	 */
	public static final int ACCESS_READ = 1;
	public static final int ACCESS_WRITE = 2;
	public static final int ACCESS_DELETE = 4;
	public static final int ACCESS_CREATE = 3;

	public static final String TRANSLATION_GROUP;
	static 
	{
		final String encryptedTranslationGroup = ("");
		TRANSLATION_GROUP  = decipherString(toXorChars(encryptedTranslationGroup));
	}

	public static final String BASE_NAMEPATH;
	static 
	{
		final String encryptedName = ("");
		BASE_NAMEPATH  = decipherString(toXorChars(encryptedName));
	}

	static 
	{
		final String encryptedShareGroup = ("");
		shareGroup  = decipherString(toXorChars(encryptedShareGroup));
	}

	public static final char DISPLAY_NAME_PATH_DELIMITER_BEGIN = '[';
	public static final char DISPLAY_NAME_PATH_DELIMITER_END = ']';
	/**
	 * Order is read, write, create, delete; getAccessTypes returns this array itself, so any write
	 * to the result is seen by every instance.
	 */
	private static int[] accessTypes = new int[] {ACCESS_READ, ACCESS_WRITE, ACCESS_CREATE, ACCESS_DELETE};

	/**
	 * When non-null this overrides linked and inherited flags; null means the flags are looked up
	 * through the share settings and ancestors.
	 */
	private boolean[] forcedAccessFlags;
	/**
	 * Created on first use by getShareSettings, so it is null only until that first call.
	 */
	private ShareSettings shareSettings;

	public ContactsFolderDatum(final String name)
	{
		super(name);	
	}

	public String getIconResourcePath() {
		// Shared is tested before linked, so a folder that is both gets the shared icon.
		if (getShareSettings().isShared()) {
			return strings[IRP_SHARED];
		}
		if (getShareSettings().isLinked()) {
			return strings[IRP_LINKED];
		}
		return strings[IRP_NORMAL];
	}

	public boolean isFolder()
	{
		return true;
	}

	/**
	 * Recursion climbs getParent only, never the would-be parent, and stops at the first folder
	 * that has forced flags or a linked share.
	 */
	private boolean[] getClosestAccessFlags() {
		if (forcedAccessFlags != null) {
			return forcedAccessFlags;
		}
		final ShareSettings shareSettings = this.getShareSettings();
		if (shareSettings.isLinked()) {
			return shareSettings.accessFlags;
		} else {
			final Datum parent = this.getParent();
			if (parent != null && parent instanceof ContactsFolderDatum) {
				final ContactsFolderDatum f = (ContactsFolderDatum)parent;
				return f.getClosestAccessFlags();
			}
		}
		// Reached when there is no parent or the parent is not a contacts folder, so an unlinked
		// top folder grants every access type.
		return ShareSettings.ACCESS_FLAGS_ALL;
	}

	/**
	 * Passing null turns inherited lookup back on.
	 */
	public void setAccessFlags(final boolean[] accessFlags) {
		this.forcedAccessFlags = accessFlags;
	}

	public boolean canCreate() {
		return getClosestAccessFlags()[ACCESS_CREATE];
	}

	public boolean canWrite() {
		return getClosestAccessFlags()[ACCESS_WRITE];
	}

	public boolean canDelete() {
		return getClosestAccessFlags()[ACCESS_DELETE];
	}

	public String getDisplayName(final String codePageId) {
		final String name = getName();
		// The stored name is the lookup key, so renaming a folder changes which translation is
		// shown.
		return Messages.getMessageSection(codePageId, TRANSLATION_GROUP, name);
	}

	public ShareSettings getShareSettings() {
		if (this.shareSettings == null) {
			shareSettings = new ShareSettings();
		}
		return shareSettings;
	}

	public String getAccessDescription(int accessType) {
		switch (accessType) {
		case ACCESS_READ:
			return strings[AD_READ];
		case ACCESS_WRITE:
			return strings[AD_WRITE];
		case ACCESS_DELETE:
			return strings[AD_DELETE];
		case ACCESS_CREATE:
			return strings[AD_CREATE];
		}
		// Any accessType other than the four constants ends here with an Error.
		throw new Error(strings[ERROR]);
	}

	public boolean isBase() {
		// getAParent is used, so a child held only through its would-be parent still counts as
		// base.
		final Datum parent = getAParent();
		return parent != null && parent instanceof RootDatum;
	}

	public boolean canShare() {
		// Linked folders and the base folder both return false.
		return !(this.getShareSettings().isLinked() ||  this.isBase());
	}

	public int[] getAccessTypes() {
		return accessTypes;
	}

	/**
	 * Each ancestor is called with doForceBase false, so the base label is only used when the
	 * folder asked for has no contacts-folder parent. Example: for A under Root, B under A and C
	 * under B, A yields "", then "A", B yields "A/B", and C yields "A/B/C"; calling
	 * getDisplayNamePath on A itself returns the translated BASE_NAMEPATH instead of A's own name.
	 */
	private String getInternalNamePath(final String codePageId, final boolean doForceBase)
	{
		final Datum parent = this.getAParent();
		if (parent == null) {
			if (doForceBase) {
				return Messages.getMessageSection(codePageId, TRANSLATION_GROUP, BASE_NAMEPATH);
			}
			return "";
		}
		if (!(parent instanceof ContactsFolderDatum)) {
			if (doForceBase) {
				return Messages.getMessageSection(codePageId, TRANSLATION_GROUP, BASE_NAMEPATH);
			}
			return "";
		}
		String parentDisplayPath = ((ContactsFolderDatum)parent).getInternalNamePath(codePageId, false);
		// The separator is added only after a non-empty parent path, so the path never starts with
		// '/'.
		if (parentDisplayPath.length() > 0) {
			parentDisplayPath += '/';
		}
		return  parentDisplayPath + this.getDisplayName(codePageId);
	}

	public String getDisplayNamePath(final String codePageId)
	{
		return this.getInternalNamePath(codePageId, true);
	}
	
	public int getDatumLoaderType()
	{
		return 2;
	}


	/**
	 * Slots in the strings table; the array at 178 is sized 8 to hold slots 0 through 7.
	 */
	private static final int IRP_SHARED = 6;
	private static final int IRP_LINKED = 5;
	private static final int IRP_NORMAL = 7;
	private static final String[] strings;
	private static final int ERROR = 1;
	private static final int AD_READ = 0;
	private static final int AD_CREATE = 3;
	private static final int AD_DELETE = 2;
	private static final int AD_WRITE = 4;
	static 
	{
		
		final String[] encryptedStrings = new String[8]; 
		encryptedStrings[IRP_SHARED] = decipherString(toXorChars(""));
		encryptedStrings[IRP_LINKED] = decipherString(toXorChars(""));
		encryptedStrings[IRP_NORMAL] = decipherString(toXorChars(""));
		encryptedStrings[ERROR] = decipherString(toXorChars(""));
		encryptedStrings[AD_READ] = decipherString(toXorChars(""));
		encryptedStrings[AD_CREATE] = decipherString(toXorChars(""));
		encryptedStrings[AD_DELETE] = decipherString(toXorChars(""));
		encryptedStrings[AD_WRITE] = decipherString(toXorChars(""));
		
		strings = encryptedStrings;
	}


	/**
	 * Turns the stored text into a char array; for input shorter than two chars the first char is
	 * also XORed with an extra constant.
	 */
	private static char[] toXorChars(String in) {
		char[] ret =  in.toCharArray();
		if (ret.length < 2) {
			ret[0] ^= 0x10;
		}
		return ret;
	}
	/**
	 * XORs each char in place with a key picked by its position modulo 5, then interns the result
	 * so equal strings share one instance.
	 */
	private static String decipherString(char[] encryptedData) {
		
		char[] decryptedData = encryptedData;
		for (int i = 0, n = decryptedData.length; i < n; i++) {
			char key;
			switch (i%5) {
				case 0: { key = '+'; break;}
				case 1: { key = '_'; break;}
				case 2: { key = 'c'; break;}
				case 3: { key = 'm'; break;}
				default: { key = 0x10; break;}
			}
			decryptedData[i] = (char)(decryptedData[i] ^ key);
		}
		return new String(decryptedData).intern();
	}
}
