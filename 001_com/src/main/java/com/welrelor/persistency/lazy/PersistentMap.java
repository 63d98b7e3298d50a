/*
 * A marker type that adds nothing to Map, implemented by both persistent maps.
 */
package com.welrelor.persistency.lazy;

import java.util.Map;

public interface PersistentMap extends Map {
}
