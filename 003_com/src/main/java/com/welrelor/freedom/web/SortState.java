/*
 * Orders file-system entries for display: folders always come ahead of files whatever the
 * direction, then entries are ranked by name, extension, size or date, and the direction flips
 * only that second ranking. A SortState is configured through the constructor or setOptions and is
 * then used as a raw Comparator, so compare takes Object and casts both arguments to
 * FileSystemDatum.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.util.Comparisons;

import java.io.Serializable;
import java.util.Comparator;

public class SortState implements Comparator, Serializable
{
    /**
     * These codes are the values compare switches on; any other sortField value makes every pair
     * of same-kind entries compare as equal.
     */
    public static final int SORT_NAME = 0;
    
    public static final int SORT_EXTENSION = 1;
    
    public static final int SORT_SIZE = 2;
    
    public static final int SORT_DATE = 3;
    
    /**
     * The no-argument constructor leaves the Java defaults of 0 and false, which means ascending
     * by name.
     */
    private int sortField;
    
    private boolean descending;
    
    public SortState()
    {
    }
    
    public SortState( int sortField, boolean descending )
    {
        setOptions( sortField, descending );
    }
    
    public void setOptions( int sortField, boolean descending )
    {
        this.sortField = sortField;
        this.descending = descending;
    }
    
    private int compareNames( Datum a, Datum b )
    {
        String nameA = a.getName();
        String nameB = b.getName();
        
        return nameA.compareToIgnoreCase(nameB);
    }
    
    /**
     * Negates the result when descending, so a name comparison of -3 becomes 3 and the pair swaps.
     */
    private int applyDirection( int n )
    {
        return this.descending ? -n : n;
    }
    
    /**
     * The folder checks run before applyDirection, so a folder still sorts first under descending
     * order; for example folder "z" against file "a" returns -1 either way.
     */
    public int compare( Object o1, Object o2 )
    {
        // folders before files
        if ( o1 instanceof FileFolderDatum && ! (o2 instanceof FileFolderDatum) )
        {
            return -1;
        }
        if ( o2 instanceof FileFolderDatum && ! (o1 instanceof FileFolderDatum) )
        {
            return 1;
        }
        
        FileSystemDatum a = (FileSystemDatum) o1;
        FileSystemDatum b = (FileSystemDatum) o2;
        
        switch (this.sortField)
        {
        case SORT_NAME:
            return applyDirection( compareNames(a, b) );
            
        case SORT_EXTENSION:
            // Mixed pairs already returned above, so the else branch only sees two files; two
            // folders fall back to name order.
            if ( a instanceof FileFolderDatum && b instanceof FileFolderDatum )
            {
                return applyDirection( compareNames(a, b) );
            }
            else
            {
                return applyDirection( a.getExtension().compareToIgnoreCase( b.getExtension() ) );
            }
            
        case SORT_SIZE:
            if ( a instanceof FileFolderDatum && b instanceof FileFolderDatum )
            {
                return applyDirection( compareNames(a, b) );
            }
            else
            {
                // These casts hold because, as with extensions, only two files reach this branch.
                FileDatum fileA = (FileDatum) a;
                FileDatum fileB = (FileDatum) b;

                return applyDirection( Comparisons.compareLongs( fileA.getSize(), fileB.getSize() ) );
            }
            
        case SORT_DATE:
            // Dates are compared for folders as well as files, with no name fallback.
            return applyDirection( Comparisons.compareLongs( a.getDate(), b.getDate() ) );
        }
        
        return 0;
    }
}
