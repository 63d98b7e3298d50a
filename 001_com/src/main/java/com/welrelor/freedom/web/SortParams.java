package com.welrelor.freedom.web;

/**
 * Plain holder for folder, item, sort and paging values; nothing here validates them.
 */
public class SortParams
{
    public String folder;
    public String itemId;
    public String sortField;
    public String sortDir;
    public String pageText;
    public int blockStart;
    public int blockSize;
}
