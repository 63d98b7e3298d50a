package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;

/**
 * Loads and keeps pages of the items of a contacts folder, sorted by a contact field; the
 * subclasses give the items of a page (searchPage) and their count (countResults).
 */
abstract class DatumListing extends PagedDatumList {
    protected ServerContext context;
    protected UserKey userKey;
    protected ContactsFolderDatum folder;
    protected long[] idPath;
    /**
     * The index in ContactFields.fieldNames of the field that the items are sorted by.
     */
    protected int sortKey = -1;
    /**
     * 1 when the items are sorted descending, else 0.
     */
    protected int sortOrder = -1;

    protected DatumListing(ContactsServlet.ContactsAction action, ServerContext context,
                           UserKey userKey, ContactsFolderDatum folder) throws Exception {
        super(action, context);
        this.context = context;
        this.userKey = userKey;
        this.folder = folder;
        this.idPath = folder.getIdPath();
    }

    /**
     * The items of a page, count items from the offset on (called as fetchPage is).
     */
    protected abstract Datum[] searchPage(int count, int offset) throws Exception;

    protected abstract int countResults() throws Exception;

    protected Datum[] fetchPage(int count, int offset) throws Exception {
        return searchPage(count, offset);
    }

    protected int fetchCount() throws Exception {
        return countResults();
    }

    /**
     * The page of count items from the offset on, sorted by the named contact field (the second
     * field when it names none) in the given order ("desc" or ascending); a new order loads
     * the page anew.
     */
    public Datum[] fetchPage(String sortBy, String order, int offset, int count) throws Exception {
        int key = 1;
        for (int i = 0; i < ContactFields.fieldNames.length; i++) {
            if (ContactFields.fieldNames[i].equals(sortBy)) {
                key = i;
                break;
            }
        }
        int direction = "desc".equals(order) ? 1 : 0;
        boolean reload = key != sortKey || direction != sortOrder;
        sortKey = key;
        sortOrder = direction;
        return fetchWindow(count, offset, reload);
    }

    public long getFolderId() {
        return folder.getId();
    }

    public ContactsFolderDatum getSearchFolder() {
        return folder;
    }
}
