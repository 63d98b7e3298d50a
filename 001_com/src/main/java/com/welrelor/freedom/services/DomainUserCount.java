/*
 * Pairs an entry object with an integer count, which CountComparator sorts on.
 */
package com.welrelor.freedom.services;

class DomainUserCount {

    private DomainUserCount(CommunityService service) {
    }

    DomainUserCount(CommunityService service, AccessMarker uCount) {
        this(service);
    }

    Object entry;
    int count;
}
