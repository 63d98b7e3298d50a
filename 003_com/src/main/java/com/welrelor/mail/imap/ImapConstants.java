/*
 * Shared constants for IMAP handling: reply texts for rights and mailbox errors, numeric rights
 * levels, list wildcards and the delimiters that split a request into tokens.
 */
package com.welrelor.mail.imap;

public interface ImapConstants
{
    public static final String SPACE = " ";
    public static final String EMPTY_TAG = "";
    public static final String EMPTY_ARG = "";

    public static final String MSG_BAD_RIGHTS_ARGS = "BAD Command should be <tag> <LISTRIGHTS> <mailbox> <identifier>";
    public static final boolean ENABLED = true;
    public static final String MSG_NO_MAILBOX = "NO Mailbox does not exist on this server";
    /**
     * The rights levels are ordered from RIGHTS_NONE 0 through READ 1, WRITE 2 and CREATE 3 to
     * DELETE 4.
     */
    public static final int RIGHTS_CREATE = 3;
    public static final int RIGHTS_DELETE = 4;
    public static final int RIGHTS_READ = 1;
    public static final int RIGHTS_WRITE = 2;
    public static final int RIGHTS_NONE = 0;
    /**
     * WILDCARD_ONE and WILDCARD_ALL hold the same asterisk, so a test against either matches the
     * same input; the percent sign is the separate level wildcard.
     */
    public static final String WILDCARD_ONE = "*";
    public static final String WILDCARD_LEVEL = "%";
    public static final String MSG_NOT_AUTHORIZED = "NO Command not authorized on this mailbox";
    public static final String WILDCARD_ALL = "*";
    public static final String EMPTY_SUFFIX = "";
    public static final String EMPTY_PREFIX = "";
    public static final char[] EMPTY_CHARS = new char[0];
    /**
     * Any of these ends a token: both parentheses, the opening brace, a space and the two wildcard
     * characters.
     */
    public static final String[] DELIMITERS = new String[] {
        "(", ")", "{", SPACE, WILDCARD_ALL, WILDCARD_LEVEL
    };
}
