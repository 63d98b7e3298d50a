/*
 * An empty class with only a no-argument constructor and no state.
 */
package com.welrelor.data.pool;

public class PoolMarker {

    public PoolMarker() {
    }
}
