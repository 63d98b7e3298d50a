package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web2.BaseServlet;

/**
 * Source of Datum items with paging support.
 */
public interface PagedDatumSource {

    public final static int DEFAULT_PAGE_SIZE = 25;

    /**
     * Get items on the current page.
     */
    public Datum[] getItems();

    /**
     * Get the total number of results that could be displayed when paging in
     * the current filtered stream.
     */
    public int  getTotalCount();

    /**
     * Get the current absolute paging offset.
     */
    public int getOffset();

    /**
     * Bind the source to the given session and connection contexts.
     */
    public void bind(BaseServlet.BaseHandler session, ServerContext connection);
    
}
