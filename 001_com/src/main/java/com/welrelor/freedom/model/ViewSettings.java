/*
 * Serializable paging and view state: page size, page index, total count, an optional name, a
 * mode, a version and a flag.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

public class ViewSettings implements Serializable
{
    public int mode = 1;

    private int pageSize;

    private int pageIndex;

    private int total;

    private String name;

    public int version;

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    public boolean isFlag()
    {
        return flag;
    }

    private boolean flag;

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    /**
     * The name stays null until `setName` is called, which is what this reports.
     */
    public boolean hasName()
    {
        return name != null;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }

    public int getTotal()
    {
        return total;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public ViewSettings()
    {
        // The defaults are mode 1 and version 2; the page index is copied from `version`, so it
        // also starts at 2, and the flag starts true.
        version = 2;
        pageIndex = version;
        flag = true;
    }
}
