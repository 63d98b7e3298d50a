/*
 * Holds the mutable state of an index as package-visible fields: four maps, an entry list, a path
 * and status flags, with no methods.
 */
package com.welrelor.freedom.cache;

import java.util.ArrayList;
import java.util.HashMap;

class IndexState{
    boolean dirty = false;

    HashMap byId = null;

    HashMap byName = null;

    HashMap byKey = null;

    HashMap byOwner = null;

    String path = null;

    boolean closed = false;

    boolean enabled = true;

    boolean readOnly = false;

    boolean locked = false;

    ArrayList entries = null;
}
