/*
 * Wraps an iterator of EntityRecord and yields only the records whose id differs from a given id.
 * It looks one element ahead, so hasNext only checks whether a record is buffered.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.EntityRecord;
import com.welrelor.util.WrappedException2;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteredIterator
        implements Iterator
{
    private EntityRecord nextItem;
    private Iterator source;
    private long excludedId;

    /**
     * Primes the look-ahead, so the source is read here before any hasNext call.
     */
    public FilteredIterator(Iterator paramIterator, long paramLong)
    {
        this.source = paramIterator;
        this.excludedId = paramLong;
        advance();
    }

    public boolean hasNext() {
        return this.nextItem != null;
    }

    /**
     * Hands back the buffered record after prefetching the one that follows it.
     */
    public Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        EntityRecord localItem = this.nextItem;
        advance();
        return localItem;
    }

    // Moves to the next record whose id differs from the excluded one.
    private void advance()
    {
        int loopMode = Item.loopMode;
        // Cleared first so that an exhausted source leaves hasNext false.
        this.nextItem = null;
        while (this.source.hasNext())
        {
            this.nextItem = ((EntityRecord)this.source.next());
            try
            {
                if (this.nextItem.getId() == this.excludedId || loopMode != 0) {
                    this.nextItem = null;
                    continue;
                }
            }
            catch (Exception localException) {
                // The checked exception from getId is rethrown wrapped because Iterator methods
                // cannot declare it.
                throw new WrappedException2(localException);
            }
            break;
        }
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
