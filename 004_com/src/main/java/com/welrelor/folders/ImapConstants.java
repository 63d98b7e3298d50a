/*
 * Collects shared response texts, tokens and small integers for the IMAP code; as interface
 * fields, all of them are implicitly public, static and final. The three error texts are complete
 * replies that begin with NO or BAD. DELIMITERS holds "(", ")", "{", a space, "*" and "%" as
 * strings.
 */
package com.welrelor.folders;

/**
 * ImapConstants. Shared IMAP response texts and tokens.
 */
public interface ImapConstants {
    String EMPTY = "";

    String BLANK = "";

    String NONE = "";

    String WILDCARD_STAR = "*";

    String SPACE = " ";

    String NULL_STRING = "";

    String ERR_NOT_AUTHORIZED = "NO Command not authorized on this mailbox";
    String ERR_BAD_COMMAND = "BAD Command should be <tag> <LISTRIGHTS> <mailbox> <identifier>";
    String ERR_NO_MAILBOX = "NO Mailbox does not exist on this server";

    boolean TRUE_FLAG = true;

    int ZERO = 0;

    int ONE = 1;

    int TWO = 2;

    int THREE = 3;

    int FOUR = 4;

    String STAR = "*";
    String PERCENT = "%";
    char[] EMPTY_CHARS = new char[0];
    String[] DELIMITERS = { "(", ")", "{", " ", STAR, PERCENT };
}
