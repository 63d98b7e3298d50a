/*
 * Supplies paged mail listings for one folder of one user, in the same pattern as DomainList.
 * listMails maps sort and filter strings to numeric codes kept in fields, then calls fetchWindow
 * with a flag saying whether those codes changed. The fetchPage and fetchCount hooks send the
 * codes, the user key and the folder id through the inherited connection. fetchPage also attaches
 * the folder to every returned mail.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web2.BaseServlet;

public class MailList extends PagedDatumList {
    /**
     * These start at -1, outside every code listMails assigns, so the first call counts as a
     * change.
     */
    protected int statusFilter = -1;
    protected int sortMode = -1;
    private static String[] lookupKeys = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
    };
    protected UserKey userKey;
    protected MailFolderDatum folder;

    public MailList(BaseServlet.BaseHandler requestContext,
            ServerContext serverContext, UserKey userKey,
            MailFolderDatum folder) throws Exception {

        super(requestContext, serverContext);
        this.folder = folder;
        this.userKey = userKey;

    }

    public Datum[] listMails(String filter, String sort, int page, int limit) throws Exception {
        int mailSort;

        // Null or lookupKeys[3] gives 0, lookupKeys[4] gives 1, lookupKeys[2] gives 3,
        // lookupKeys[1] gives 4, and anything else gives 2.
        if (sort == null || sort.equals(lookupKeys[3])) mailSort = 0;
        else if (sort.equals(lookupKeys[4])) mailSort = 1;
        else if (sort.equals(lookupKeys[2])) mailSort = 3;
        else if (sort.equals(lookupKeys[1])) mailSort = 4;
        else mailSort = 2;

        int mailFilter;

        // With no filter, the default follows the sort: sort code 0 gets filter 0 and every other
        // sort gets 1, so a null sort and a null filter yield codes 0 and 0.
        if (filter == null) {
            if (mailSort == 0)
                mailFilter = 0;
            else
                mailFilter = 1;
        }
        else {
            if (filter.equals(lookupKeys[0]))
                mailFilter = 0;
            else
                mailFilter = 1;

        }
        boolean changed = (mailFilter != statusFilter || mailSort != sortMode);

        statusFilter = mailFilter;
        sortMode = mailSort;

        super.fetchWindow(page, limit, changed);

        return getItems();
    }

    protected Datum[] fetchPage(int page, int limit) throws Exception {
        // The six arguments are sent in this order: user key, folder id as Long, limit, page, sort
        // code, filter code; the result is cast to MailDatum[].
        MailDatum[] mails =  (MailDatum[]) connection.invoke2(lookupKeys[5], lookupKeys[7], new Object[] {
                userKey,
                new Long(getFolderId()),
                new Integer(limit),
                new Integer(page),
                new Integer(sortMode),
                new Integer(statusFilter)
        });

        // Each mail gets this list's folder as its would-be parent and a copy of the folder's
        // canDelete flag.
        for (int x = 0; x < mails.length; x++) {
            mails[x].setWouldBeParent(folder);
            mails[x].canDelete = folder.canDelete;
        }

        // Copying into a fresh Datum[] gives an array whose runtime type is Datum[], so storing
        // another Datum subtype in it would not throw ArrayStoreException.
        Datum[] ret = new Datum[mails.length];
        System.arraycopy(mails, 0, ret, 0, mails.length);
        return ret;
    }
    protected int fetchCount() throws Exception {
        // The remote count comes back as an Integer and is unboxed; it depends on user and folder
        // only, not on sort or filter.
        return ((Integer) connection.invoke7(lookupKeys[5], lookupKeys[6], userKey, new Long(getFolderId()))).intValue();
    }
    public long getFolderId() {
        return folder.getId();
    }
    public MailFolderDatum getFolder() {
        return folder;
    }
    // Decodes an obfuscated string constant.
    private static String xorDecode(char[] buf) {
        // This uses the same positional scheme with its own five key values; for example, 0x51 is
        // used at every index divisible by 5.
        for (int i = 0, len = buf.length; i < len; i++)
            buf[i] ^= ((i % 5 == 0) ? 0x51 : ((i % 5 == 1) ? 0x2B : ((i % 5 == 2) ? 0x2C : ((i % 5 == 3) ? 0x26 : 0x1F))));
        return new String(buf).intern();
    }
    private static char[] toXorChars(String src) {
        char[] dst = src.toCharArray();
        // A one-character string gets its char XORed with 31 first; longer strings are unchanged.
        if (dst.length < 2)
            dst[0] ^= 31;
        return dst;
    }
}
