/*
 * Defines the string keys that name each contact attribute and lists them together in FIELD_NAMES.
 * Every key is a short lowercase token, and work-related variants reuse the home key with a
 * leading "w". Each of the 33 constants appears exactly once in FIELD_NAMES, so code can loop over
 * that array to visit every field.
 */
package com.welrelor.freedom.model;

public interface ContactFields {

  public static final String FIRST_NAME = "first";
  public static final String MIDDLE_NAME = "middle";
  public static final String LAST_NAME = "last";
  public static final String USERNAME = "username";
  public static final String EMAIL = "email";

  public static final String EMAIL2 = "email2";
  public static final String WEB = "web";

  public static final String ADDRESS1 = "address1";
  public static final String ADDRESS2 = "address2";
  public static final String CITY = "city";
  public static final String STATE = "state";
  public static final String POSTCODE = "postcode";
  public static final String COUNTRY = "country";

  /**
   * Follows the same "w" prefix pattern as the work address keys below, in contrast to the plain
   * "phone" key.
   */
  public static final String WORK_PHONE = "wphone";
  public static final String PHONE = "phone";
  public static final String HOME_FAX = "hfax";

  public static final String MOBILE = "mobile";
  public static final String FAX = "fax";
  public static final String PAGER = "pager";

  public static final String COMPANY = "company";
  public static final String JOB_TITLE = "jobtitle";
  public static final String DEPARTMENT = "department";

  public static final String WORK_ADDRESS1 = "waddress1";
  public static final String WORK_ADDRESS2 = "waddress2";
  public static final String WORK_CITY = "wcity";
  public static final String WORK_STATE = "wstate";
  public static final String WORK_POSTCODE = "wpostcode";
  public static final String WORK_COUNTRY = "wcountry";

  public static final String NOTES = "notes";

  /**
   * Four numbered slots with no fixed meaning, kept at the end of FIELD_NAMES.
   */
  public static final String CUSTOM_FIELD_1 = "custom1";
  public static final String CUSTOM_FIELD_2 = "custom2";
  public static final String CUSTOM_FIELD_3 = "custom3";
  public static final String CUSTOM_FIELD_4 = "custom4";

  /**
   * The array order differs from the declaration order: notes comes straight after company, and
   * the second group (wphone, email2, web, hfax, pager) follows it. Any code that maps fields by
   * index depends on this exact order.
   */
  public static final String[] FIELD_NAMES = {
          FIRST_NAME,
          MIDDLE_NAME,
          LAST_NAME,
          USERNAME,
          EMAIL,
          ADDRESS1,
          ADDRESS2,
          CITY,
          STATE,
          POSTCODE,
          COUNTRY,
          PHONE,
          MOBILE,
          FAX,
          COMPANY,
          NOTES,
          WORK_PHONE,
          EMAIL2,
          WEB,
          HOME_FAX,
          PAGER,
          WORK_ADDRESS1,
          WORK_ADDRESS2,
          WORK_CITY,
          WORK_STATE,
          WORK_POSTCODE,
          WORK_COUNTRY,
          JOB_TITLE,
          DEPARTMENT,
          CUSTOM_FIELD_1,
          CUSTOM_FIELD_2,
          CUSTOM_FIELD_3,
          CUSTOM_FIELD_4,
  };
}
