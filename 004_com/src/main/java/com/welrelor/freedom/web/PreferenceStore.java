package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.ContactService;

/**
 * The items of a contacts folder, page by page; with a query, only the items that match it.
 */
class PreferenceStore extends DatumListing {
    private String query;

    public PreferenceStore(ContactsServlet.ContactsAction action, ServerContext context, UserKey userKey,
                           ContactsFolderDatum folder, String query) throws Exception {
        super(action, context, userKey, folder);
        this.query = query;
    }

    protected Datum[] searchPage(int count, int offset) throws Exception {
        return ContactService.instance.getItemsByBlock(userKey, idPath, offset, count, sortKey, sortOrder, query);
    }

    protected int countResults() throws Exception {
        return ContactService.instance.getNumItems(userKey, idPath, query);
    }
}
