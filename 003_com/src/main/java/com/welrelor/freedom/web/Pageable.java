/*
 * Read side of a paged list: current page, total row count, start offset, and the request it
 * reports into.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;

import javax.servlet.http.HttpServletRequest;

public interface Pageable {

    public static final int DEFAULT_PAGE_SIZE = 25;


    public void setRequest(HttpServletRequest r);

    public Datum[] getPage();

    public int getCount();

    public int getOffset();

}
