/*
 * Plain holder of an index's state: four lookup maps, an item list, a source string and flags. It
 * has no methods, so callers must keep the fields consistent with one another.
 */
package com.welrelor.freedom.mail;

import java.util.ArrayList;
import java.util.HashMap;

class IndexState
{
    boolean loaded = false;

    HashMap byName = null;

    HashMap byId = null;

    HashMap byKey = null;

    HashMap byTag = null;

    ArrayList items;

    String source = null;

    boolean modified = false;

    boolean enabled = true;

    boolean locked = false;
}
