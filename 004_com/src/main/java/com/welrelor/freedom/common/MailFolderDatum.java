/*
 * Abstract base for mail folder nodes. It holds message counts, permission flags, IMAP state and a
 * property map, and implements Shareable with four access types. Inbox, sent, drafts, spam and
 * deleted folders are recognized only at the top level, by comparing the name against entries of
 * folderNames. Outgoing status comes from the topmost MailFolderDatum ancestor. Folder properties
 * supply the read-info model and the folder where sent replies go.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

abstract public class MailFolderDatum extends Datum implements Shareable {
	/**
	 * Cleared by addNewMails and setNewMails, so a change in counts marks the folder as not
	 * loaded.
	 */
	public boolean has_loaded = false;
	public String description;
	public int mails;
	public int newmails;
	public boolean canDelete;
	public boolean canWrite;
	public boolean canCreateSubfolders;
	private boolean isSystemFolder;
	private boolean isOutgoingF;
	private boolean hasImapRecent;
	private int imapUIDValidity;
	/**
	 * Starts as the shared immutable empty map, so the property getters work before setProperties;
	 * putting into it throws UnsupportedOperationException.
	 */
	private Map properties = Collections.EMPTY_MAP;
	public boolean isOwner;
	public static final String shareGroup = decipherString(toXorChars(""));
	public static final String PROPERTY_SAVE_SENT_REPLIES_INTO = decipherString(toXorChars(""));
	public static final String PROPERTY_READINFO_MODEL = decipherString(toXorChars(""));
	// read info model used when the folder properties have none
	public static final String PROPERTY_READINFO_MODEL_COMMON = decipherString(toXorChars(""));
	public static final String PROPERTY_READINFO_MODEL_SEPARATED = decipherString(toXorChars(""));
	public static final String TRANSLATION_GROUP = decipherString(toXorChars(""));
	public final static int ACCESS_READ = 1;
	public final static int ACCESS_WRITE = 2;
	public final static int ACCESS_DELETE = 3;
	public final static int ACCESS_CREATE_SUBFOLDERS = 4; 
	private ShareSettings shareSettings;
	/**
	 * Returned as this same array by getAccessTypes, and shared by every instance.
	 */
	private static int[] accessTypes = {
		ACCESS_READ, ACCESS_WRITE, ACCESS_DELETE, ACCESS_CREATE_SUBFOLDERS
	};
	/**
	 * Index use in this class: 0 spam, 1 drafts, 8 sent, 9 deleted, 10 inbox; 2, 3, 5 and 6 access
	 * descriptions; 4 error text; 7 default description; 11 icon path.
	 */
	private static String[] folderNames = {
		decipherString(toXorChars("")),
		decipherString(toXorChars("")),
		decipherString(toXorChars("")),
		decipherString(toXorChars("")),
		decipherString(toXorChars("")),
		decipherString(toXorChars("")),
		decipherString(toXorChars("")),
		decipherString(toXorChars("")),
		decipherString(toXorChars("")),
		decipherString(toXorChars("")),
		decipherString(toXorChars("")),
		decipherString(toXorChars(""))
	};
	public MailFolderDatum(String name) {
		super(name);
		description = folderNames[7];
		isSystemFolder = false;
	}
	public void addNewMails(int new_s) {
		// Raises both the unread and the total count, e.g. adding 3 to 10 total and 2 new gives 13
		// and 5.
		newmails += new_s;
		mails += new_s;
		has_loaded = false;
	}
	public void setNewMails(int new_s) {
		// Replaces the unread count only; the total in mails is left as is.
		newmails = new_s;
		has_loaded = false;
	}
	public String getIconResourcePath() {
		return folderNames[11];
	}
	public boolean isFolder() {
		return true;
	}
	/* display name of this folder, looked up in the translation group
	 * by the folder name
	 */
	public String getDisplayName(String accountName) {
		String name = getName();
		// Resolves the folder name through TRANSLATION_GROUP for the given account.
		return Messages.getMessageSection(accountName, TRANSLATION_GROUP, name);
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean getIsSystemFolder() {
		return isSystemFolder;
	}
	public void setIsSystemFolder(boolean sf) {
		isSystemFolder = sf;
	}
	public boolean isOutgoing() {
		Datum parent = getAParent();
		// Recurses up through parent folders, so the topmost MailFolderDatum decides. A child's
		// own isOutgoingF is ignored while its parent is a MailFolderDatum.
		return parent instanceof MailFolderDatum ? ((MailFolderDatum)parent).isOutgoing() : isOutgoingF;
	}
	public void setIsOutgoing(boolean inout) {
		isOutgoingF = inout;
	}

	public boolean areNewMailsInChildren() {
		// Passes false, so this folder's own newmails is not counted, only its descendants'.
		return areNewMailsInChildren(false);
	}

	private boolean areNewMailsInChildren(boolean checkMe) {
		if (checkMe) {
			// True only for descendants, where each folder's own count is checked before its
			// subtree. The search is depth-first and returns on the first hit.
			if (newmails > 0) return true;
		}
		Enumeration enu = children();
		while (enu.hasMoreElements()) {
			Object data = enu.nextElement();
			if (data instanceof MailFolderDatum &&
					((MailFolderDatum)data).areNewMailsInChildren(true))
				return true;
		}
		return false;
	}
	public boolean isInbox() {
		// Requires level 0, so a subfolder with the same name is never treated as the inbox. The
		// same rule holds for the checks below.
		return (getNodeNameLevel() == 0
				&& getName().equals(folderNames[10]));
	}
	public boolean isSentFolder() {
		return (getNodeNameLevel() == 0
				&& getName().equals(folderNames[8]));
	}
	public boolean isDraftsFolder() {
		return (getNodeNameLevel() == 0
				&& getName().equals(folderNames[1]));
	}
	public boolean isSpamFolder() {
		return (getNodeNameLevel() == 0
				&& getName().equals(folderNames[0]));
	}
	public boolean isDeletedFolder() {
		return (getNodeNameLevel() == 0
				&& getName().equals(folderNames[9]));
	}
	public boolean getHasImapRecent() {
		return hasImapRecent;
	}
	public void setHasImapRecent(boolean hiprecent) {
		hasImapRecent = hiprecent;
	}
	public void setImapUIDValidity(int imapUIDValidity) {
		this.imapUIDValidity = imapUIDValidity;
	}
	public int getImapUIDValidity() {
		return imapUIDValidity;
	}

	// Shareable interface implementation
	public ShareSettings getShareSettings() {
		// Created on first use, then the same instance is returned on every later call.
		if (shareSettings == null) shareSettings = new ShareSettings();
		return shareSettings;
	}
	public String getAccessDescription(int accessType) {
		switch (accessType) {
			case ACCESS_READ: return folderNames[3];
			case ACCESS_WRITE: return folderNames[5];
			case ACCESS_DELETE: return folderNames[6];
			case ACCESS_CREATE_SUBFOLDERS: return folderNames[2];
			// An unknown access type throws Error rather than an Exception.
			default: throw new Error(folderNames[4]);
		}
	}
	public int[] getAccessTypes() {
		return accessTypes;
	}
	public Map getProperties() {
		return properties;
	}
	public void setProperties(Map properties) {
		this.properties = properties;
	}
	public String getReadInfoModel() {
		String model = (String)getProperties().get(PROPERTY_READINFO_MODEL);
		// PROPERTY_READINFO_MODEL_COMMON is used when the property is absent.
		if (model == null) model = PROPERTY_READINFO_MODEL_COMMON;
		return model;
	}
	public long getDestFolderIdForRepliesSent() {
		String ret = (String)getProperties().get(PROPERTY_SAVE_SENT_REPLIES_INTO);
		if (ret == null) return 0L;
		// The id is stored as a string. An absent property gives 0, and non-numeric text throws
		// NumberFormatException.
		return Long.parseLong(ret);
	}
	private static char[] toXorChars(String normalString) {
		char[] chars = normalString.toCharArray();
		if (chars.length < 2) chars[0] = (char)(chars[0]^((byte)0x45));
		return chars;
	}
	private static String decipherString(char[] chars) {
		for (int i = 0,I = chars.length; i < I; i++) {
			int key;
			switch (i%5) {
				case 0: key = 93; break;
				case 1: key = 45; break;
				case 2: key = 99; break;
				case 3: key = 106; break;
				default: key = 69; break;
			}
			chars[i] = (char)(chars[i]^key);
		}
		return new String(chars).intern();
	}
}
