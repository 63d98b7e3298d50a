/*
 * Plain holder of paging, sorting, filter and group choices, with public unchecked fields.
 */
package com.welrelor.freedom.web;

public class PageSettings {

    public int startIndex;
    public int count;
    public String sortKey;
    public String sortOrder;
    public String filter;
    public String groupName;
    public String label;

}
