/*
 * Holds six boolean IMAP message flags indexed by the FLAG_ constants, with only the draft slot
 * set at the start. toFlagString renders the set flags in a fixed order separated by single
 * spaces. parseFlags updates them from a text spec: one leading keyword replaces every flag at
 * once, while two others assign only the flags named. debugMode is a static switch that ImapFolder
 * reads to change logging and cut loops short.
 */
package com.welrelor.folders;

import java.io.Serializable;

/**
 * The IMAP flags of a message
 */
public class MessageFlags implements Serializable {


	public static final int FLAG_SEEN			=	0;
	public static final int FLAG_ANSWERED		=	1;
	public static final int FLAG_FLAGGED		=	2;
	public static final int FLAG_DELETED		=	3;
	public static final int FLAG_DRAFT			=	4;
	public static final int FLAG_RECENT			=	5;


	/**
	 * Indices follow the FLAG_ constants, so the single true entry at index 4 is FLAG_DRAFT.
	 */
	private boolean flagValues[] = {false, false, false, false, true, false};


	/**
	 * Static, so one value is shared by every caller; ImapFolder only tests it for nonzero.
	 */
	public static int debugMode;

	public MessageFlags() {
	}


	/**
	 * Output order is seen, answered, flagged, deleted, draft, recent, whatever the table indices.
	 * The emitted flag puts a space only between names. Example: seen and draft set gives the seen
	 * name, one space, then the draft name.
	 */
	public String toFlagString() {

		StringBuffer sb = new StringBuffer();

		boolean emitted = false;

		sb.append("");

		if (flagValues[FLAG_SEEN]) {
			sb.append(stringTable[1]);
			emitted = true;
		}
		if (flagValues[FLAG_ANSWERED]) {
			if (emitted) sb.append(' ');
			sb.append(stringTable[4]);
			emitted = true;
		}
		if (flagValues[FLAG_FLAGGED]){
			if (emitted) sb.append(' ');
			sb.append(stringTable[0]);
			emitted = true;
		}
		if (flagValues[FLAG_DELETED]) {
			if (emitted) sb.append(' ');
			sb.append(stringTable[3]);
			emitted = true;
		}
		if (flagValues[FLAG_DRAFT]) {
			if (emitted) sb.append(' ');
			sb.append(stringTable[2]);
			emitted = true;
		}
		if(flagValues[FLAG_RECENT]){
			if(emitted) sb.append(' ');
			sb.append(stringTable[5]);
			emitted = true;

		}

		sb.append("");

		return sb.toString();
	}

	/**
	 * Matching works on an uppercased copy by substring search, so a flag name found anywhere in
	 * the spec counts. If no known keyword leads the spec, nothing changes and false is returned.
	 */
	public boolean parseFlags(String flagSpec) {

		String s = flagSpec.toUpperCase();

		if (s.startsWith(stringTable[11])) {
			// Replace mode fills a fresh array, so every flag not named ends up false. Draft is
			// cleared even if named.
			boolean temp[] = new boolean[6];

			temp[FLAG_SEEN] = s.indexOf(stringTable[7]) != -1;
			temp[FLAG_ANSWERED] = s.indexOf(stringTable[13]) != -1;
			temp[FLAG_FLAGGED] = s.indexOf(stringTable[6]) != -1;
			temp[FLAG_DELETED] = s.indexOf(stringTable[9]) != -1;
			temp[FLAG_DRAFT] = false;
			temp[FLAG_RECENT] = s.indexOf(stringTable[12]) !=-1;

			// Copies all six new values over the current ones in a single step.
			System.arraycopy(temp, 0, flagValues, 0, temp.length);
			return true;
		}

		if (s.startsWith(stringTable[8]) || s.startsWith(stringTable[10])) {

			// Only the named flags are assigned enabled. The others, draft included, keep their
			// current values.
			boolean enabled = s.startsWith("");

			if (s.indexOf(stringTable[7]) != -1) flagValues[FLAG_SEEN] = enabled;
			if (s.indexOf(stringTable[13]) != -1) flagValues[FLAG_ANSWERED] = enabled;
			if (s.indexOf(stringTable[6]) != -1) flagValues[FLAG_FLAGGED] = enabled;
			if (s.indexOf(stringTable[9]) != -1) flagValues[FLAG_DELETED] = enabled;
			if (s.indexOf(stringTable[12]) !=- 1) flagValues[FLAG_RECENT] = enabled;

			return true;
		}

		return false;
	}

	public void setSeen(boolean mode) {
		flagValues[FLAG_SEEN] = mode;
	}

	public boolean isSeen() {
		return flagValues[FLAG_SEEN];
	}

	public void setAnswered(boolean mode) {
		flagValues[FLAG_ANSWERED] = mode;
	}

	public boolean isAnswered() {
		return flagValues[FLAG_ANSWERED];
	}

	public void setFlagged(boolean mode) {
		flagValues[FLAG_FLAGGED] = mode;
	}

	public boolean isFlagged() {
		return flagValues[FLAG_FLAGGED];
	}

	public void setDeleted(boolean mode) {
		flagValues[FLAG_DELETED] = mode;
	}

	public boolean isDeleted() {   
		return flagValues[FLAG_DELETED];
	}

	public void setDraft(boolean mode) {
		flagValues[FLAG_DRAFT] = mode;
	}

	public boolean isDraft() {
		return flagValues[FLAG_DRAFT];
	}

	public void setRecent(boolean mode) {
		flagValues[FLAG_RECENT] = mode;
	}

	public boolean isRecent() {
		return flagValues[FLAG_RECENT];
	}

	/**
	 * Copies all six flags, so afterwards this instance matches the source flag for flag.
	 */
	public void copyFlagsFrom(MessageFlags imapFlags) {
		setRecent(imapFlags.isRecent());
		setAnswered(imapFlags.isAnswered());
		setFlagged(imapFlags.isFlagged());
		setDeleted(imapFlags.isDeleted());
		setSeen(imapFlags.isSeen());
		setDraft(imapFlags.isDraft());
	}

    private static String stringTable[] = new String[14];
    static {
        stringTable[0] = decodeString(stringToChars(""));
        stringTable[1] = decodeString(stringToChars(""));
        stringTable[2] = decodeString(stringToChars(""));
        stringTable[3] = decodeString(stringToChars(""));
        stringTable[4] = decodeString(stringToChars(""));
        stringTable[5] = decodeString(stringToChars(""));
        stringTable[6] = decodeString(stringToChars(""));
        stringTable[7] = decodeString(stringToChars(""));
        stringTable[8] = decodeString(stringToChars(""));
        stringTable[9] = decodeString(stringToChars(""));
        stringTable[10] = decodeString(stringToChars(""));
        stringTable[11] = decodeString(stringToChars(""));
        stringTable[12] = decodeString(stringToChars(""));
        stringTable[13] = decodeString(stringToChars(""));
    }



    private static char[] stringToChars(String s) {
        char[] ch = s.toCharArray();
        if (ch.length < 2) ch[0] ^= 0x48;
        return ch;
    }

    /**
     * Same in-place XOR scheme as the other classes, with this class's own five-entry key; the
     * result is interned.
     */
    private static String decodeString(char[] ch) {
        for (int i = 0, length = ch.length; i < length; i++) {
            ch[i] ^= (i % 5) == 0 ? 0x78 :
                    (i % 5) == 1 ? 0x46 :
                    (i % 5) == 2 ? 0x16 :
                    (i % 5) == 3 ? 0x67 : 0x48;
        }
        return new String(ch).intern();
    }
}
