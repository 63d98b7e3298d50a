/*
 * Restricts the folder pager to items matching a query string. The query, the inherited id path
 * and user key, and the current sort codes go to ContactService for both page ranges and the total
 * count, so both work on the same filtered set.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.ContactService;

/* extension of DatumPager that supports searching */
class SearchDatumPager extends DatumPager {
    private String query;	
    public SearchDatumPager(ContactsHandler.Event event, ServerContext context, UserKey userKey, ContactsFolderDatum folder, String query) throws Exception {
        super(event, context, userKey, folder);
        this.query = query;
    }
    
	@Override
	protected Datum[] fetchRange(int pageSize,int offset) throws Exception {
    	// Argument order differs from this method's: offset comes before pageSize, and sortOrder
    	// before sortField.
    	return ContactService.instance.getItemsByBlock(userKey, idPath, offset, pageSize, sortOrder, sortField, query);
	}
	
	@Override
	protected int fetchCount() throws Exception {
	    return ContactService.instance.getNumItems(userKey, idPath, query);
	}
}
