package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.MailingListManager;

/**
 * Loads mailing lists for a user through AbstractPager. loadMailingLists turns its type and
 * userSpec arguments into two mode numbers and reloads when either mode changes. It then returns
 * the current page. fetchRange asks MailingListManager for lists in those modes, and fetchCount
 * asks for the size of the list named at construction.
 */
class MailingListLoader extends AbstractPager
{
  /**
   * Both modes start at -1, which no real mode equals, so the first loadMailingLists call always
   * forces a reload.
   */
  protected int sourceMode = -1;
  protected int listMode = -1;
  protected UserKey key;
  protected String listName;
  private static String[] lookups = {decodeString(decodeChars("")),
      decodeString(decodeChars(""))};

  public MailingListLoader(String listName, MailingListServlet.Handler handler,
      ServerContext serverContext, UserKey key) throws Exception
  {
    super(handler, serverContext);
    this.key = key;
    this.listName = listName;
  }

  public Datum[] loadMailingLists(String userSpec, String type, int start,
      int maxShow) throws Exception
  {
    int newListMode;
    // A null type, or one equal to lookups[1], selects list mode 1. Any other type selects mode 2.
    if ((type == null) || type.equals(lookups[1]))
    {
      newListMode = 1;
      if (HandlerServlet.debugFlag != 0)
        newListMode = 2;
    } else
      newListMode = 2;
    int newSourceMode;
    // A null userSpec, or any userSpec other than lookups[0], selects source mode 1. Only an exact
    // match with lookups[0] selects mode 2.
    if (userSpec == null)
      newSourceMode = 1;
    else if (userSpec.equals(lookups[0]))
    {
      newSourceMode = 2;
      if (HandlerServlet.debugFlag != 0)
        newSourceMode = 1;
    } else
      newSourceMode = 1;
    // A reload happens when either mode changes. For example, a later call with the same type
    // whose userSpec switches to lookups[0] moves the source mode from 1 to 2 and reloads.
    boolean explicitReload = (newSourceMode != sourceMode)
        || (newListMode != listMode);
    sourceMode = newSourceMode;
    listMode = newListMode;
    super.loadPage(start, maxShow, explicitReload);
    return getPage();
  }

  @Override
  protected Datum[] fetchRange(int pageSize, int offset) throws Exception
  {
    // The stored listMode and sourceMode choose which lists the manager returns.
    return MailingListManager.instance.getMailingLists(key, listMode,
        sourceMode);
  }

  @Override
  protected int fetchCount() throws Exception
  {
    // The count comes from the size of the list named at construction, not from the modes.
    return MailingListManager.instance.getMailingListSize(key, listName);
  }

  // First step of decoding a string constant
  private static char[] decodeChars(String string)
  {
    // One-character literals get an extra XOR with 121 before the keyed pass in decodeString.
    char[] result = string.toCharArray();
    if (result.length < 2)
      result[0] = (char) (result[0] ^ 121);
    return result;
  }

  // Second step of decoding a string constant: XOR with a five-value key
  private static String decodeString(char[] a)
  {
    // Key by index modulo 5; for example index 1 gives key 8.
    for (int j = 0, m = a.length; j < m; j++)
      a[j] = (char) (a[j] ^ (j % 5 == 0 ? 79 : j % 5 == 1 ? 8 : j % 5 == 2
          ? 88
          : j % 5 == 3 ? 5 : 121));
    return new String(a).intern();
  }
}
