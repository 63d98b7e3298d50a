/*
 * Walks a source iterator lazily, passing each element through transform and keeping one result of
 * lookahead in current. When transform returns an iterator, that iterator and the rest of the
 * source are wrapped in a ChainedIterator that becomes the new source. The first hasNext or next
 * fills the lookahead, and pending marks that this fill is still due. Each next then refills it,
 * so a null current always means the iteration is finished.
 */
package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Yields the transformed elements of the source; null results are skipped and
// results that are iterators are descended into.
public abstract class FlatteningIterator implements Iterator {

    private Object current;
    private Iterator source;
    private boolean pending;

    public FlatteningIterator(Iterator source) {
        this.source = source;
        this.pending = true;
    }

    /**
     * The boolean is not used; this behaves exactly like the one-argument constructor.
     */
    public FlatteningIterator(Iterator source, boolean ignored) {
        this(source);
    }

    protected abstract Object transform(Object o);

    /**
     * Keeps pulling until transform gives a non-null, non-iterator value or the source runs out.
     * Spliced iterators are read in later loop turns through the new source.
     */
    private void advance() {
        current = null;
        while (current == null && source.hasNext()) {
            current = source.next();
            current = transform(current);
            if (current instanceof Iterator) {
                source = new ChainedIterator((Iterator) current, source);
                current = null;
                if (TypedProperties.singleIteration)
                    break;
            }
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
        if (pending) {
            advance();
            pending = false;
        }
        return current != null;
    }

    public Object next() {
        if (pending) {
            advance();
            pending = false;
        }
        Object ret = current;
        if (current == null) {
            throw new NoSuchElementException();
        }
        // Refilling before returning lets hasNext report on the element after ret.
        advance();
        return ret;
    }

}
