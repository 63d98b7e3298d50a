/*
 * Runs a mail search across several folders to supply pages to MailList. The constructor records
 * each folder's id in folderIds, in the same order as folders, and maps the id to its folder in
 * datumsById. fetchCount asks MailManager for the total number of hits. fetchPage asks it for one
 * window using the inherited sortMode and statusFilter, and links each hit back to the folder it
 * was found in through that map.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailSearchParameters;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.web2.BaseServlet;

import java.util.HashMap;

/**
 * Pages through the results of a mail search over several folders.
 */
class MailSearchPager extends MailList {

  public MailSearchPager(BaseServlet.BaseHandler handler,
      ServerContext serverContext, UserKey userKey,
      MailFolderDatum mailFolder,
      MailFolderDatum[] folders,
      MailSearchParameters searchParameters) throws Exception {
    super(handler, serverContext, userKey, mailFolder);
    this.folders = folders;
    this.searchParameters = searchParameters;
    // If two folders share an id, the later one replaces the earlier in datumsById, while
    // folderIds keeps both entries.
    folderIds = new long[folders.length];
    for (int i = 0; i < folders.length; ++i) {
      folderIds[i] = folders[i].getId();
      datumsById.put(new Long(folders[i].getId()), folders[i]);
    }
  }

  protected Datum[] fetchPage(int num, int offset) throws Exception {
    DatumExt[] datumsExt =
        MailManager.instance.searchMails
        (userKey, folderIds, searchParameters, offset, num, sortMode,
          statusFilter);

    Datum[] datums = new Datum[datumsExt.length];
    for (int i = 0; i < datumsExt.length; ++i) {
      Datum datum = datumsExt[i].getDatum();
      // the attribute holds the id of the folder the mail was found in
      Long folderIdObj = (Long) datumsExt[i].getAttribute();
      // The lookup works only because the keys are Long objects, matching the Long cast from the
      // hit's attribute.
      Datum folder = (Datum) datumsById.get(folderIdObj);
      // A hit from a folder that is not among those searched aborts the whole page with an
      // exception carrying lookupNames.
      if (folder == null)
        throw new Exception(lookupNames);
      datum.setWouldBeParent(folder);
      datums[i] = datum;
    }
    return datums;
  }

  protected int fetchCount() throws Exception {
      // The count uses the same user, folders and parameters as the page search, but no sort or
      // status filter.
      return MailManager.instance.getNumSearchMails(userKey, folderIds,
          searchParameters);
  }

  private MailFolderDatum[] folders;
  private long[] folderIds;
  private MailSearchParameters searchParameters;
  private HashMap datumsById = new HashMap();

  private static final String lookupNames;

  static {
    lookupNames = xorDecode(toXorChars(""));
  }

  private static final char[] toXorChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      cs[0] ^= '$';
    }
    return cs;
  }

  private static final String xorDecode(char[] cs) {
    for (int i = 0, ch = cs.length; i < ch; i++) {
      int x;
      switch (i % 5) {
      case 0:
        x = 'I';
        break;
      case 1:
        x = 'u';
        break;
      case 2:
        x = 'g';
        break;
      case 3:
        x = 'u';
        break;
      default:
        x = '$';
        break;
      }
      cs[i] ^= x;
    }
    return new String(cs).intern();
  }
}
