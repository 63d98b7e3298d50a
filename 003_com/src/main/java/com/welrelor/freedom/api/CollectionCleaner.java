package com.welrelor.freedom.api;

import java.util.Collection;
import java.util.SortedSet;

/**
 * Drops the cached entries of a mail folder (by its UID validity) when messages are deleted.
 */
public interface CollectionCleaner {
    public void pruneCollection(long uidValidity, Collection deletedUIDs) throws Exception;

    public void pruneAll(long uidValidity) throws Exception;

    public void pruneSortedSet(long uidValidity, SortedSet sortedlist) throws Exception;
}
