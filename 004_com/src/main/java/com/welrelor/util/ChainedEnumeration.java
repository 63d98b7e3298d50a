/*
 * Presents two enumerations as one, yielding the elements of the first and then those of the
 * second. A single current pointer starts at the first and moves to the second at most once, when
 * hasMoreElements finds the first spent. It never moves back.
 */
package com.welrelor.util;

import java.util.Enumeration;

public class ChainedEnumeration implements Enumeration
{
    private Enumeration first;
    private Enumeration second;
    private Enumeration current;

    public ChainedEnumeration( Enumeration first, Enumeration second )
    {
        this.first = first;
        this.second = second;
        this.current = first;
    }

    /**
     * Switches from the first to the second source and reports true; once on the second, it
     * reports false, which ends the search in hasMoreElements.
     */
    private boolean advance()
    {
        if ( current == first )
        {
            current = second;
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean hasMoreElements()
    {
        for ( ; ; )
        {
            if ( current.hasMoreElements() )
            {
                return true;
            }
            else if ( !advance() )
            {
                return false;
            }
        }
    }

    public Object nextElement()
    {
        // Called for its side effect: it moves current to the second source when the first is
        // exhausted, so the element is read from the right one.
        hasMoreElements();
        return current.nextElement();
    }
}
