/*
 * Orders DomainUserCount objects by their count field, ascending by default or descending when
 * direction is 0; the service argument is never stored.
 */
package com.welrelor.freedom.services;

import java.util.Comparator;

class CountComparator
    implements Comparator
{

    public int compare(Object a, Object b)
    {
        DomainUserCount uca = (DomainUserCount)a;
        DomainUserCount ucb = (DomainUserCount)b;
        // For counts 5 and 3 this gives 2, and direction 0 turns it into -2, placing 5 first.
        int r = uca.count - ucb.count;
        // direction 0 sorts by descending count
        if(direction == 0)
            r = -r;
        return r;
    }

    private CountComparator(CommunityService service, int direction)
    {
        this.direction = direction;
    }

    CountComparator(CommunityService service, int i, AccessMarker uCount)
    {
        this(service, i);
    }

    private int direction;
}
