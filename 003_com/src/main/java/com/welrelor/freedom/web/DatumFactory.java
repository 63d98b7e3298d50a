/*
 * Turns the numeric type codes of DatumTypes into per-type labels, headers, icon names, field
 * lists and new Datum objects, and turns field names into indexes. All tables are static and
 * filled during class initialisation in textual order, so strings is ready before the FIELD_NAMES
 * block reads strings[11]. FIELD_NAMES, FIELD_KEYS and FIELD_ALIASES are parallel arrays: the
 * index from indexOfName is what cryptValue and cryptAltValue expect. ICON_NAMES alone is built
 * lazily on the first getIconName call.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.util.LocalizedException;

public class DatumFactory
      implements DatumTypes
{
  /**
   * Linear search with equals, returning the first matching index; when nothing matches, including
   * a null name, it throws LocalizedException with code 3 and the name.
   */
  public static int indexOfName(String fieldName)
        throws Exception
  {
    int badSort = BaseServlet.debugFlag;

    for (int i = 0; i < FIELD_NAMES.length; i++)
    {
      if (FIELD_NAMES[i].equals(fieldName))
        return i;

      if ( badSort != 0 )
        break;
    }
    throw new LocalizedException(3, fieldName);
  }

  /**
   * No range check, so an index outside FIELD_NAMES throws ArrayIndexOutOfBoundsException.
   */
  public static String nameAt(int index)
        throws Exception
  {
    return FIELD_NAMES[index];
  }

  /**
   * The field index picks the scope entry from FIELD_KEYS, so pass an index from indexOfName; the
   * lookup is key within CRYPT_KEY within that entry.
   */
  public static String cryptValue(int fieldIndex, String key)
        throws Exception
  {
    return MessageCatalog.getScopedString(key, CRYPT_KEY, FIELD_KEYS[fieldIndex]);
  }

  /**
   * Same lookup as cryptValue, but the scope entry comes from FIELD_ALIASES at the same index.
   */
  public static String cryptAltValue(int fieldIndex, String key)
        throws Exception
  {
    return MessageCatalog.getScopedString(key, CRYPT_KEY, FIELD_ALIASES[fieldIndex]);
  }

  /**
   * Entries follow type code order, so type 0 gives the mail servlet name and type 10 the
   * certificate admin servlet name; codes outside 0 to 10 throw ArrayIndexOutOfBoundsException.
   */
  public static String getIconName(int type)
  {
    if (ICON_NAMES == null)
    {
      ICON_NAMES = new String[]
      {
        MailServlet.servletName,
        CalendarServlet.servletName,
        MessageBoardServlet.servletName,
        ContactsServlet.servletName,
        FreedomServlet.servletName,
        AdminServlet.servletName,
        WhiteListServlet.servletName,
        MailingListServlet.servletName,
        UserGroupServlet.servletName,
        CertificateServlet.servletName,
        CertAdminServlet.servletName
      };
    }
    return ICON_NAMES[type];
  }

  /**
   * Only codes 0 to 4 have labels and any other code returns null; the code is not the strings
   * index, e.g. type 0 returns strings[3] while type 2 returns strings[2].
   */
  public static String getLabel(int type)
  {
    switch (type)
    {
    case 0:
      return strings[3];
    case 1:
      return strings[4];
    case 2:
      return strings[2];
    case 3:
      return strings[1];
    case 4:
      return strings[5];
    }

    return null;
  }

  /**
   * Codes 0 to 4 build a mail, calendar, message board, contacts or file folder datum for the
   * path, the file folder stamped with the current time in milliseconds; any other code throws an
   * Exception whose message is strings[0].
   */
  public static Datum createDatum(int type, String path)
        throws Exception
  {
    int badSort = BaseServlet.debugFlag;

    switch (type)
    {
    case MAIL_TYPE:
      Datum e = new MailInFolderDatum(path);
      if ( badSort != 0 )
        break;
      return e;
    case CALENDAR_TYPE:
      Datum e2 = new CalendarDatum(path);
      if ( badSort != 0 )
        break;
      return e2;
    case MESSAGE_TYPE:
      Datum e3 = new MessageBoardDatum(path);
      if ( badSort != 0 )
        break;
      return e3;
    case CONTACT_TYPE:
      Datum e4 = new ContactsFolderDatum(path);
      if ( badSort != 0 )
        break;
      return e4;
    case 4:
      Datum e5 = new FileFolderDatum(path, System.currentTimeMillis());
      if ( badSort != 0 )
        break;
      return e5;
    default:
      throw new Exception(strings[0]);
    }

    throw new Exception(strings[0]);
  }

  /**
   * Rows follow type code order, 0 to 10; SMIME_FULL_CERTS_TYPE gets an empty array.
   */
  public static String[] getFields(int dataType)
  {
    return FIELD_GROUPS[dataType];
  }

  /**
   * Every code gets a header: USER_TYPE and USER_GROUP_TYPE share strings[8], and FILE_TYPE plus
   * every unlisted code, such as 9 and 10, fall through to strings[9].
   */
  public static String getHeader(int dataType)
  {
    if (dataType == MESSAGE_TYPE)
      return strings[12];

    if (dataType == CALENDAR_TYPE)
      return strings[7];

    if (dataType == MAIL_TYPE)
      return strings[6];

    if (dataType == CONTACT_TYPE)
      return strings[10];

    if (dataType == USER_TYPE)
      return strings[8];

    if (dataType == FILE_TYPE)
      return strings[9];

    if (dataType == WHITE_LIST_TYPE)
      return strings[11];

    if (dataType == MAILING_LIST_TYPE)
      return strings[13];

    if (dataType == USER_GROUP_TYPE)
      return strings[8];

    return strings[9];
  }

  /**
   * Shared middle scope argument for every MessageCatalog lookup in cryptValue and cryptAltValue.
   */
  public static final String CRYPT_KEY = decodeString(decodeChars(""));

  private static String strings[];
  static {
      strings = new String[] {
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars(""))
      };
  }

  private static String FIELD_NAMES[];
  private static String FIELD_KEYS[];
  private static String FIELD_ALIASES[];

  /**
   * Each row is a reference to a servlet's own static array, so getFields hands out that same
   * array and changing its elements changes it for every caller.
   */
  private static String[][] FIELD_GROUPS = new String[][] {
    MailServlet.paramNames,
    CalendarServlet.paramNames,
    MessageBoardServlet.paramNames,
    ContactsServlet.defaultFieldNames,
    FreedomServlet.excludedNames,
    AdminServlet.actionNames,
    WhiteListServlet.menuItems,
    MailingListServlet.messages,
    UserGroupServlet.menuItems,
    new String[0],
    CertAdminServlet.defaultCertFields
  };

  private static String ICON_NAMES[];

  static
  {
    // All three arrays hold 11 entries, and one index means the same field in each; entry 6 reuses
    // the white list header text from strings[11].
    FIELD_NAMES = new String[]
    {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      strings[11],
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
    };

    FIELD_KEYS = new String[]
    {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
    };

    FIELD_ALIASES = new String[]
    {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
    };
  }

  private static char[] decodeChars(String string) {
    char[] chars = string.toCharArray();
    if (chars.length < 2)
        // single-character strings carry an extra xor
        chars[0] ^= 'D';
    return chars;
  }

  /**
   * XORs each character with a repeating five-character mask, then interns the result so equal
   * strings share one instance.
   */
  private static String decodeString(char[] chars) {
    char[] temp = chars;
    for (int n = chars.length, q = 0; n > q; q++) {
        temp[q] ^= "d'J!D".charAt(q % 5);
    }
    return new String(temp).intern();
  }

}
