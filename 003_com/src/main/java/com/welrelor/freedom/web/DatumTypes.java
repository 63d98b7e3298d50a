/*
 * Fixed integer codes and matching text names for every kind of data the web layer handles.
 */
package com.welrelor.freedom.web;

/** interface provides indexes and strings identifying the many different
 *  types of data stored and manipulated by freedom.
 *
 */
public interface DatumTypes
{
  /**
   * Codes 0 to 10 double as array indexes in DatumFactory (ICON_NAMES, FIELD_GROUPS), so they must
   * stay contiguous and in this order.
   */
  public static final int MAIL_TYPE = 0;
  public static final int CALENDAR_TYPE = 1;
  public static final int MESSAGE_TYPE = 2;
  public static final int CONTACT_TYPE = 3;
  public static final int FILE_TYPE = 4;
  public static final int USER_TYPE = 5;
  public static final int WHITE_LIST_TYPE = 6;
  public static final int MAILING_LIST_TYPE = 7;
  public static final int USER_GROUP_TYPE = 8;
  public static final int SMIME_FULL_CERTS_TYPE = 9;
  public static final int SMIME_PUBLIC_CERTS_TYPE = 10;

  /**
   * One text name per type code above, in the same order.
   */
  public static final String MAIL_LABEL = "Mail";
  public static final String CALENDAR_LABEL = "Calendar";
  public static final String MESSAGE_LABEL = "Message";
  public static final String CONTACT_LABEL = "Contact";
  public static final String FILE_LABEL = "File";
  public static final String USER_LABEL = "User";
  public static final String WHITE_LIST_LABEL = "WhiteList";
  public static final String MAILING_LIST_LABEL = "MailingList";
  public static final String USER_GROUP_LABEL = "UserGroup";
  public static final String SMIME_FULL_CERTS_LABEL = "SMIMEFullCerts";
  public static final String SMIME_PUBLIC_CERTS_LABEL = "SMIMEPublicCerts";

  public static final String GROUP_NAME_LABEL = "GroupName";

}
