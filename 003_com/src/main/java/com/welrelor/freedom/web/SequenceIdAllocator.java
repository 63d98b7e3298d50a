package com.welrelor.freedom.web;

import com.welrelor.util.Cache;

import java.io.Serializable;

/**
 * Allocates increasing numeric ids for logins, starting at 100, and keeps
 * them in a cache.
 */
class SequenceIdAllocator implements Serializable {

    synchronized long idFor (String login) {
        Long id = (Long)cache.get(login);
        if (id == null) {
            id = new Long(nextId++);
            cache.put(login, id, 1L);
        }
        return id.longValue();
    }

    private long nextId = 100L;
    private Cache cache = new Cache(100L);
}
