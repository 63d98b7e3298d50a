/*
 * Abstract base for mail folder nodes, holding total and new mail counts, access flags, a property
 * map and share settings. Several answers depend on the tree. isOutgoing takes its flag from the
 * topmost MailFolderDatum ancestor, areNewMailsInChildren searches descendant folders for new
 * mail, and the inbox, sent, drafts, spam and deleted checks hold only for top-level folders with
 * a fixed name. Folder options such as the read-info model, the destination for sent replies and
 * which fields to show are read from the property map, with fixed defaults when a key is absent.
 * All constants and lookup strings are built once in the static block.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

public abstract class MailFolderDatum extends Datum implements Shareable {
    /**
     * Access codes 1 to 4. getAccessDescription and accessTypes cover the same set.
     */
    public static final int ACCESS_CREATE_SUBFOLDERS = 4;
    public static final int ACCESS_DELETE = 3;
    public static final int ACCESS_READ = 1;
    public static final int ACCESS_WRITE = 2;
    public static final String PROPERTY_READINFO_MODEL;
    public static final String PROPERTY_READINFO_MODEL_COMMON;
    public static final String PROPERTY_READINFO_MODEL_SEPARATED;
    public static final String PROPERTY_SAVE_SENT_REPLIES_INTO;
    public static final String TRANSLATION_GROUP;
    public static final String shareGroup;
    private static int[] accessTypes;
    /**
     * Seventeen lookup strings, filled once by the static block. Each method below refers to its
     * entry by index.
     */
    private static String[] decodedStrings = new String[17];
    public boolean canCreateSubfolders;
    public boolean canDelete;
    public boolean canWrite;
    public String description;
    /**
     * addNewMails and setNewMails reset this to false whenever they change the counts.
     */
    public boolean has_loaded;
    private boolean hasImapRecent;
    public boolean isOwner;
    private boolean isOutgoingF;
    public boolean isSearch;
    private boolean isSystemFolder;
    public int mails;
    /**
     * Starts as Collections.EMPTY_MAP, which is immutable. Entries can only be held after
     * setProperties supplies another map.
     */
    private Map properties;
    private ShareSettings shareSettings;
    private int imapUIDValidity;
    public int newmails;

    public MailFolderDatum(String nodeName) {
        super(nodeName);
        this.properties = Collections.EMPTY_MAP;
        this.has_loaded = false;
        // The default description is lookup entry 15.
        this.description = decodedStrings[15];
        this.isSystemFolder = false;
    }

    /**
     * Raises both the new and total counts by num. For example, 5 mails with 2 new plus 3 gives 8
     * mails with 5 new. A negative num lowers both counts.
     */
    public void addNewMails(int num) {
        this.newmails += num;
        this.mails += num;
        this.has_loaded = false;
    }

    /**
     * Only the new-mail count changes. The total stays as it was.
     */
    public void setNewMails(int nm) {
        this.newmails = nm;
        this.has_loaded = false;
    }

    @Override // com.welrelor.freedom.common.Datum
    public String getIconResourcePath() {
        return decodedStrings[2];
    }

    @Override // com.welrelor.freedom.common.Datum
    public boolean isFolder() {
        return true;
    }

    @Override // com.welrelor.freedom.common.Datum
    public String getDisplayName(String langId) {
        String name = getName();
        return MessageCatalog.getScopedString(langId, TRANSLATION_GROUP, name);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public boolean getIsSystemFolder() {
        return this.isSystemFolder;
    }

    public void setIsSystemFolder(boolean b) {
        this.isSystemFolder = b;
    }

    public boolean isOutgoing() {
        // Recurses upward while the parent is a MailFolderDatum, so only the flag on the highest
        // such folder counts. A flag set on a subfolder is ignored when its parent is a mail
        // folder.
        Datum p = getAParent();
        if (p instanceof MailFolderDatum) {
            return ((MailFolderDatum) p).isOutgoing();
        }
        return this.isOutgoingF;
    }

    public void setIsOutgoing(boolean io) {
        this.isOutgoingF = io;
    }

    public boolean areNewMailsInChildren() {
        // Passes false so that this folder's own new mails are not counted, only those of its
        // descendants.
        return areNewMailsInChildren(false);
    }

    private boolean areNewMailsInChildren(boolean checkThis) {
        int loopGuard = Datum.loopGuard;
        if (checkThis && this.newmails > 0) {
            return true;
        }
        Enumeration e = children();
        while (e.hasMoreElements()) {
            Object d2 = e.nextElement();
            // Descendant folders are checked with checkThis true, so a folder anywhere below with
            // a positive newmails makes the answer true. Children that are not mail folders are
            // skipped.
            if ((d2 instanceof MailFolderDatum) && ((MailFolderDatum) d2).areNewMailsInChildren(true)) {
                return true;
            }
            if (loopGuard != 0) {
                return false;
            }
        }
        return false;
    }

    public boolean isInbox() {
        // Only a level-0 folder whose name equals the stored entry counts. The four checks that
        // follow use the same rule with other entries.
        return getNodeNameLevel() == 0 && getName().equals(decodedStrings[14]);
    }

    public boolean isSentFolder() {
        return getNodeNameLevel() == 0 && getName().equals(decodedStrings[1]);
    }

    public boolean isDraftsFolder() {
        return getNodeNameLevel() == 0 && getName().equals(decodedStrings[3]);
    }

    public boolean isSpamFolder() {
        return getNodeNameLevel() == 0 && getName().equals(decodedStrings[16]);
    }

    public boolean isDeletedFolder() {
        return getNodeNameLevel() == 0 && getName().equals(decodedStrings[0]);
    }

    public boolean getHasImapRecent() {
        return this.hasImapRecent;
    }

    public void setHasImapRecent(boolean hasImapRecent) {
        this.hasImapRecent = hasImapRecent;
    }

    public void setImapUIDValidity(int uidValidity) {
        this.imapUIDValidity = uidValidity;
    }

    public int getImapUIDValidity() {
        return this.imapUIDValidity;
    }

    public ShareSettings getShareSettings() {
        // The settings object is created on the first request, and the same object is returned
        // after that.
        if (this.shareSettings == null) {
            this.shareSettings = new ShareSettings();
        }
        return this.shareSettings;
    }

    public String getAccessDescription(int access) {
        // Maps codes 1 to 4 to their descriptions. Any other code throws Error, which is not an
        // Exception, so catch (Exception) blocks do not stop it.
        switch (access) {
            case 1:
                return decodedStrings[6];
            case 2:
                return decodedStrings[5];
            case 3:
                return decodedStrings[8];
            case 4:
                return decodedStrings[7];
            default:
                throw new Error(decodedStrings[4]);
        }
    }

    public int[] getAccessTypes() {
        // Returns the shared static array itself, so changing its elements changes them for every
        // folder.
        return accessTypes;
    }

    public Map getProperties() {
        return this.properties;
    }

    public void setProperties(Map props) {
        this.properties = props;
    }

    public String getReadInfoModel() {
        String readInfoModel = (String) getProperties().get(PROPERTY_READINFO_MODEL);
        // When the property is absent, the common model is the default.
        if (readInfoModel == null) {
            readInfoModel = PROPERTY_READINFO_MODEL_COMMON;
        }
        return readInfoModel;
    }

    public long getDestFolderIdForRepliesSent() {
        String set = (String) getProperties().get(PROPERTY_SAVE_SENT_REPLIES_INTO);
        // Returns 0 when no destination is set. A non-numeric stored value makes Long.parseLong
        // throw NumberFormatException.
        if (set == null) {
            return 0L;
        }
        return Long.parseLong(set);
    }

    public boolean showField(String fieldKey) {
        // The key is a fixed prefix followed by fieldKey. A stored value shows the field only when
        // it equals a fixed text, ignoring case.
        String value = (String) getProperties().get(decodedStrings[11] + fieldKey);
        // When nothing is stored, one particular key is shown only for incoming folders and
        // another only for outgoing ones. A third key defaults to shown, and every other key is
        // hidden.
        if (value == null) {
            if (fieldKey.equals(decodedStrings[12])) {
                return !isOutgoing();
            } else if (fieldKey.equals(decodedStrings[10])) {
                return isOutgoing();
            } else {
                if (fieldKey.equals(decodedStrings[13])) {
                    return true;
                }
                return false;
            }
        }
        return value.equalsIgnoreCase(decodedStrings[9]);
    }

    static {
        shareGroup = unscrambleString(toScrambledChars(""));
        PROPERTY_READINFO_MODEL = unscrambleString(toScrambledChars(""));
        PROPERTY_SAVE_SENT_REPLIES_INTO = unscrambleString(toScrambledChars(""));
        PROPERTY_READINFO_MODEL_COMMON = unscrambleString(toScrambledChars(""));
        PROPERTY_READINFO_MODEL_SEPARATED = unscrambleString(toScrambledChars(""));
        TRANSLATION_GROUP = unscrambleString(toScrambledChars(""));
        decodedStrings[0] = unscrambleString(toScrambledChars(""));
        decodedStrings[1] = unscrambleString(toScrambledChars(""));
        decodedStrings[2] = unscrambleString(toScrambledChars(""));
        decodedStrings[3] = unscrambleString(toScrambledChars(""));
        decodedStrings[4] = unscrambleString(toScrambledChars(""));
        decodedStrings[5] = unscrambleString(toScrambledChars(""));
        decodedStrings[6] = unscrambleString(toScrambledChars(""));
        decodedStrings[7] = unscrambleString(toScrambledChars(""));
        decodedStrings[8] = unscrambleString(toScrambledChars(""));
        decodedStrings[9] = unscrambleString(toScrambledChars(""));
        decodedStrings[10] = unscrambleString(toScrambledChars(""));
        decodedStrings[11] = unscrambleString(toScrambledChars(""));
        decodedStrings[12] = unscrambleString(toScrambledChars(""));
        decodedStrings[13] = unscrambleString(toScrambledChars(""));
        decodedStrings[14] = unscrambleString(toScrambledChars(""));
        decodedStrings[15] = unscrambleString(toScrambledChars(""));
        decodedStrings[16] = unscrambleString(toScrambledChars(""));
        // The codes are listed in ascending order, matching the ACCESS_ constants.
        accessTypes = new int[]{1, 2, 3, 4};
    }


	private static char[] toScrambledChars(String str) {
    	char[] result = str.toCharArray();
    	if ( result.length < 2 ) result[0]^=127;
    	return result;
    }
	
	private static String unscrambleString(char[] strs) {
  		int sc = 127;
  		for (int i = 0, len = strs.length; i < len; i++) {
  			char tmp = strs[i];
    		switch(i % 5) {
    		case 0: sc = 103; break;
    		case 1: sc = 99; break;
    		case 2: sc = 62; break;
    		case 3: sc = 118; break;
    		default: sc = 127;
    		}
    		strs[i] = (char)(tmp ^ sc);
    	}
    	return new String(strs).intern();
    }

}
