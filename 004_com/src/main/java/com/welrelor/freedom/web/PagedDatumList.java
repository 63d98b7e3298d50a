package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.web2.BaseServlet;

import java.io.Serializable;

/**
 * Datum list with paging support. Subclasses implement fetchCount() and
 * fetchPage().
 */
public abstract class PagedDatumList
    implements PagedDatumSource, Serializable
{
    private Datum[] currentPage;
    private Datum[] previousPage;
    private Datum[] nextPage;
    private int offset;
    private int previousOffset;
    private int nextOffset;
    private int pageSize = 25;
    private int totalCount;
    private static Datum EMPTY[] = new Datum[0];
    protected transient BaseServlet.BaseHandler session;
    protected transient ServerContext connection;
    private static String OFFSET_KEY = xorDecode(toXorChars(""));

    protected PagedDatumList(BaseServlet.BaseHandler session, ServerContext connection)
    {
        this.session = session;
        this.connection = connection;
    }

    /**
     * Rebind self to given session and connection.
     */
    public void bind(BaseServlet.BaseHandler session, ServerContext connection)
    {
        this.session = session;
        this.connection = connection;
    }

    /**
     * Fetch a count of items in this list.
     */
    protected abstract int fetchCount()
        throws Exception;

    /**
     * Fetch a particular page of items in this list.
     */
    protected abstract Datum[] fetchPage(int count, int offset)
        throws Exception;

    /**
     * Get the index of the datum with the given id in the list.
     *
     * @return -1 if the datum was not found.
     */
    private int indexOfId(long id)
    {
        Datum items[] = getItems();
        if(items != null)
        {
            int i = 0;
            for(int flag = BaseServlet.controlFlag; i < items.length; i++)
            {
                if(items[i].getId() == id)
                    return i;
                if(flag != 0)
                    break;
            }

        }
        return -1;
    }

    /**
     * Get the index of the datum with the given id in the list. Throws an
     * exception if not found.
     */
    public int requireIndexOf(long itemId)
        throws Exception
    {
        int index = indexOfId(itemId);
        if(index == -1)
            throw new FreedomObjectNotFoundException(itemId);
        else
            return index;
    }

    /**
     * Utility for getting object by id without throwing an exception if not found.
     */
    public Datum getById(long id)
        throws Exception
    {
        return findById(id, false);
    }

    /**
     * Find datum by id, optional refresh if not found.
     *
     * @param forceRefresh Try loading the item again if not found
     * @return null if not found (and not refresh)
     */
    public Datum findById(long id, boolean forceRefresh)
        throws Exception
    {
        int index = indexOfId(id);
        if(index == -1)
        {
            if(forceRefresh)
            {
                ensureLoaded(id);
                return findById(id, false);
            }
            return null;
        } else
        {
            return currentPage[index];
        }
    }

    /**
     * Get the id of item after this in the list, or 0 if we are at the end
     * of the list.
     */
    public long nextId(long itemId)
        throws Exception
    {
        int index = requireIndexOf(itemId);
        if(index == currentPage.length - 1)
        {
            if(currentPage.length < pageSize)
                return 0L;
            loadNextPage();
            if(nextPage.length == 0)
                return 0L;
            else
                return nextPage[0].getId();
        } else
        {
            return currentPage[index + 1].getId();
        }
    }

    /**
     * Get the id of the item before this in the list, or 0 if we are at the
     * start of the list.
     */
    public long previousId(long itemId)
        throws Exception
    {
        int index = requireIndexOf(itemId);
        if(index == 0)
        {
            if(offset == 0)
                return 0L;
            loadPreviousPage();
            if(previousPage.length == 0)
                return 0L;
            else
                return previousPage[previousPage.length - 1].getId();
        } else
        {
            return currentPage[index - 1].getId();
        }
    }

    /**
     * Get items on the current page.
     */
    public Datum[] getItems()
    {
        return currentPage;
    }

    /**
     * Preload the page after the current one.
     */
    private void loadNextPage()
        throws Exception
    {
        int newOffset = offset + pageSize;
        if(nextOffset != newOffset || nextPage == null)
        {
            nextOffset = newOffset;
            nextPage = fetchPage(pageSize, nextOffset);
        }
    }

    /**
     * Preload the page before the current one.
     */
    private void loadPreviousPage()
        throws Exception
    {
        int newOffset = offset - pageSize;
        if(newOffset < 0)
            newOffset = 0;
        if(previousOffset != newOffset || previousPage == null)
        {
            previousOffset = newOffset;
            previousPage = fetchPage(pageSize, previousOffset);
        }
    }

    /**
     * Make the page of the given size at the given offset current. A cached
     * neighbouring page is reused unless the flag forces a new fetch or the
     * page size or offset do not match.
     */
    protected Datum[] fetchWindow(int size, int offset, boolean cacheSearch)
        throws Exception
    {
        int flag = BaseServlet.controlFlag;
        if(size <= 0)
            size = 25;
        if(offset < 0)
            offset = 0;
        boolean force = cacheSearch;
        if(!force)
            force = pageSize != size;
        if(!force)
            force = this.offset != offset;
        swap:
        {
            if(!force)
            {
                if(offset == nextOffset && nextPage != null)
                {
                    previousPage = currentPage;
                    currentPage = nextPage;
                    nextPage = null;
                    previousOffset = this.offset;
                    this.offset = nextOffset;
                    if(flag == 0)
                        break swap;
                }
                if(offset == previousOffset && previousPage != null)
                {
                    nextPage = currentPage;
                    currentPage = previousPage;
                    previousPage = null;
                    nextOffset = this.offset;
                    this.offset = previousOffset;
                    if(flag != 0)
                        force = true;
                } else
                {
                    force = true;
                }
            }
        }
        if(!force)
            force = currentPage == null;
        if(force)
        {
            totalCount = fetchCount();
            if(totalCount < 0)
                totalCount = 0;
            adjust:
            {
                if(offset >= totalCount)
                {
                    offset = totalCount - size;
                    if(offset < 0)
                    {
                        offset = 0;
                        size = totalCount;
                    }
                    session.getSession().setAttribute(OFFSET_KEY, new Integer(offset));
                    if(flag == 0)
                        break adjust;
                }
                if(offset + size > totalCount)
                    size = totalCount - offset;
            }
            currentPage = fetchPage(size, offset);
            pageSize = size;
            this.offset = offset;
            nextPage = null;
            previousPage = null;
        }
        return currentPage;
    }

    /**
     * Get count of the total items in the list. Only valid after a page has
     * been fetched.
     */
    public int getTotalCount()
    {
        return totalCount;
    }

    /**
     * Get the absolute offset of the current page
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * Ensure that we have the page with the given datum loaded.
     */
    public void ensureLoaded(long id)
        throws Exception
    {
        int flag = BaseServlet.controlFlag;
        if(nextPage != null)
        {
            int i = 0;
            do
            {
                if(i >= nextPage.length)
                    break;
                if(nextPage[i].getId() == id)
                {
                    fetchWindow(pageSize, nextOffset, false);
                    return;
                }
                i++;
            } while(flag == 0);
        }
        if(previousPage != null)
        {
            int i = 0;
            do
            {
                if(i >= previousPage.length)
                    break;
                if(previousPage[i].getId() == id)
                {
                    fetchWindow(pageSize, previousOffset, false);
                    return;
                }
                i++;
            } while(flag == 0);
        }
        fetchWindow(pageSize, 0, true);
        totalCount = fetchCount();
        while(getById(id) == null)
        {
            if(pageSize + offset >= totalCount)
                throw new FreedomObjectNotFoundException(id);
            fetchWindow(pageSize, offset + pageSize, true);
        }
    }

    private static char[] toXorChars(String in)
    {
        char[] chars = in.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 0x70;
        return chars;
    }

    private static String xorDecode(char a[])
    {
        int i = 0;
        for(int j = a.length; i < j; i++)
            switch(i % 5)
            {
            case 3: // '\003'
                a[i] ^= 0x34;
                break;

            case 2: // '\002'
                a[i] ^= 0x4c;
                break;

            case 1: // '\001'
                a[i] ^= 0x60;
                break;

            case 0: // '\0'
                a[i] ^= 4;
                break;

            default:
                a[i] ^= 0x70;
                break;
            }

        return (new String(a)).intern();
    }

}
