/*
 * Fixes the integer codes 0 to 8 for the kinds of datum, with a display label for each, plus one
 * extra label for group names. DatumFactory implements this interface and indexes its per-kind
 * tables by these codes, so renumbering a code means reordering those tables to match.
 */
package com.welrelor.freedom.web;

public interface DatumKinds {

    /**
     * Codes run contiguously from 0 because they serve directly as array indexes.
     */
    public final static int KIND_MAIL              = 0;
    public final static int KIND_CALENDAR          = 1;
    public final static int KIND_MESSAGE           = 2;
    public final static int KIND_CONTACT           = 3;
    public final static int KIND_FILE              = 4;
    public final static int KIND_USER              = 5;
    public final static int KIND_WHITE_LIST        = 6;
    public final static int KIND_MAILING_LIST      = 7;
    public final static int KIND_USER_GROUP        = 8;

    /**
     * GROUP_NAME_LABEL has no kind code; every other label pairs with the code of the same name
     * above.
     */
    public final static String MAIL_LABEL          = "Mail";
    public final static String CALENDAR_LABEL      = "Calendar";
    public final static String MESSAGE_LABEL       = "Message";
    public final static String CONTACT_LABEL       = "Contact";
    public final static String FILE_LABEL          = "File";
    public final static String USER_LABEL          = "User";
    public final static String WHITE_LIST_LABEL    = "WhiteList";
    public final static String MAILING_LIST_LABEL  = "MailingList";
    public final static String USER_GROUP_LABEL    = "UserGroup";
    public final static String GROUP_NAME_LABEL    = "GroupName";

}
