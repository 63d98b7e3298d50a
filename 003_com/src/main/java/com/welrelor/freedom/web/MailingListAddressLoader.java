/*
 * Pages through the addresses of one mailing list for a user. loadAddresses chooses a fetch mode
 * from the search string and forces a reload when the mode differs from the previous call. It then
 * returns the current page held by AbstractPager. The fetchRange and fetchCount hooks ask
 * MailingListManager for a block of addresses in that mode and for the list's size.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.MailingListManager;

class MailingListAddressLoader extends AbstractPager
{
  /**
   * Starting at -1 means the first loadAddresses call always sees a change of mode, for example
   * from -1 to 1, and loads fresh data.
   */
  protected int mode = -1;
  protected String listName;
  protected UserKey key;
  private static String
      valueMarker = decodeString(decodeChars(""));

  public MailingListAddressLoader(String listName,
      HandlerServlet.RequestHandler handler, ServerContext serverContext,
      UserKey key) throws Exception
  {
    super(handler, serverContext);
    this.key = key;
    this.listName = listName;
  }

  public Datum[] loadAddresses(String searchString, String oldSearchString,
      int start, int maxShow) throws Exception
  {
    int newMode;
    // A search string equal to valueMarker selects mode 2. Anything else, including null, selects
    // mode 1.
    if (searchString != null && searchString.equals(valueMarker))
    {
      newMode = 2;
      if (HandlerServlet.debugFlag != 0)
        newMode = 1;
    } else
    {
      newMode = 1;
    }
    // Only a change of mode forces a reload. Another call in the same mode lets loadPage decide on
    // its own whether to fetch again.
    boolean explicitReload = newMode != mode;
    mode = newMode;
    super.loadPage(start, maxShow, explicitReload);
    return getPage();
  }

  @Override
  protected Datum[] fetchRange(int pageSize, int offset) throws Exception
  {
    // The current mode is passed through on every block request, so a page always matches the mode
    // chosen by the last loadAddresses call.
    String[] addresses = MailingListManager.instance.getMailingListAddressBlock(
        key, listName, mode, offset, pageSize);
    Datum[] d = new Datum[addresses.length];
    for (int j = 0, m = addresses.length; j < m; j++)
    {
      // Each address string is wrapped in its own Datum, so the pager can handle it like any other
      // row.
      d[j] = new Datum(addresses[j]);
      if (HandlerServlet.debugFlag != 0)
        break;
    }
    return d;
  }

  @Override
  protected int fetchCount() throws Exception
  {
    // The total is the whole list's size, whatever the mode.
    return MailingListManager.instance.getMailingListSize(key, listName);
  }

  // First step of decoding a string constant
  private static char[] decodeChars(String string)
  {
    char[] result = string.toCharArray();
    if (result.length < 2)
      result[0] = (char) (result[0] ^ 72);
    return result;
  }

  // Second step of decoding a string constant: XOR with a five-value key
  private static String decodeString(char[] a)
  {
    for (int j = 0, m = a.length; j < m; j++)
      a[j] = (char) (a[j] ^ (j % 5 == 0 ? 67 : j % 5 == 1 ? 60 : j % 5 == 2
          ? 107
          : j % 5 == 3 ? 117 : 72));
    return new String(a).intern();
  }
}
