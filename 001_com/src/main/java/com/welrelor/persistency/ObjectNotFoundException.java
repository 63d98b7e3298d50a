/*
 * Checked exception raised when a lookup by id finds no row in the named table.
 */
package com.welrelor.persistency;

public class ObjectNotFoundException extends Exception {

    ObjectNotFoundException(String table, long id) {
        // Defaults to not deleted.
        this(table, id, false);
    }
    
    ObjectNotFoundException(String table, long id, boolean deleted) {
        super("Object ID not found in table " + table + ": " + id +
        	(deleted ? " (the object was deleted earlier during this session...)" : ""));
    }
}
