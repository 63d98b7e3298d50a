/*
 * Pages through mail search results that span several folders at once. The constructor records the
 * ids of the folders to search and indexes each folder by its id. fetchCount and fetchRange pass
 * those same ids and search parameters to MailService. Each message that fetchRange returns is
 * linked to the folder the search found it in, so it can be shown as a child of that folder.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailSearchParameters;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.MailService;

import java.util.HashMap;

class MailSearchList extends MailBlockList
{
  private MailFolderDatum[] folders;
  private long[] folderIds;
  private MailSearchParameters searchParameters;
  /**
   * Keys are boxed Long folder ids, matching the Long attribute that comes back with each search
   * hit. A lookup with any other key type would not find the folder.
   */
  private HashMap datumsById = new HashMap();
  private static String
      errorMessage = decodeString(decodeChars(""));

  public MailSearchList(MailServlet.MailActionHandler handler,
      ServerContext serverContext, UserKey userKey, MailFolderDatum parent,
      MailFolderDatum[] folders, MailSearchParameters searchParameters)
      throws Exception
  {
    super(handler, serverContext, userKey, parent);
    this.folders = folders;
    this.searchParameters = searchParameters;
    // folderIds runs parallel to folders: slot j holds folders[j].getId(). If two folders share an
    // id, the map keeps the later one.
    folderIds = new long[folders.length];
    for (int j = 0, m = folders.length; j < m; j++)
    {
      folderIds[j] = folders[j].getId();
      datumsById.put(new Long(folders[j].getId()), folders[j]);
      if (HandlerServlet.debugFlag != 0)
        break;
    }
  }

  @Override
  protected Datum[] fetchRange(int pageSize, int offset) throws Exception
  {
    // The service takes offset before pageSize. filterMode and sortOrder come from MailBlockList,
    // not from this class.
    DatumExt[] messages = MailService.instance.searchMails(userKey, folderIds,
        searchParameters, offset, pageSize, filterMode, sortOrder);
    Datum[] d = new Datum[messages.length];
    Datum wouldBeParent;
    Datum datum;
    Long folderId;

    for (int j = 0, m = messages.length; j < m; j++)
    {
      datum = messages[j].getDatum();
      // Each hit carries its folder's id as a Long attribute. An id outside the searched folders
      // aborts the whole block with errorMessage, rather than returning a message with no parent.
      folderId = (Long) messages[j].getAttribute();
      if ((wouldBeParent = (Datum) datumsById.get(folderId)) == null)
        throw new Exception(errorMessage);
      // Linking the message to its source folder lets a page mix messages from different folders
      // and still show where each one lives.
      datum.setWouldBeParent(wouldBeParent);
      d[j] = datum;
      if (HandlerServlet.debugFlag != 0)
        break;
    }
    return d;
  }

  @Override
  protected int fetchCount() throws Exception
  {
    // The count uses the same user, folder ids and search parameters as fetchRange, but it passes
    // no filterMode or sortOrder.
    return MailService.instance.getNumSearchMails(userKey, folderIds,
        searchParameters);
  }

  // First step of decoding a string constant
  private static char[] decodeChars(String string)
  {
    char[] result = string.toCharArray();
    // One-character literals get an extra XOR with 8 before the keyed pass in decodeString.
    if (result.length < 2)
      result[0] = (char) (result[0] ^ 8);
    return result;
  }

  // Second step of decoding a string constant: XOR with a five-value key
  private static String decodeString(char[] a)
  {
    // Key by index modulo 5; for example index 3 gives key 83.
    for (int j = 0, m = a.length; j < m; j++)
      a[j] = (char) (a[j] ^ (j % 5 == 0 ? 101 : j % 5 == 1 ? 45 : j % 5 == 2
          ? 107
          : j % 5 == 3 ? 83 : 8));
    return new String(a).intern();
  }
}
