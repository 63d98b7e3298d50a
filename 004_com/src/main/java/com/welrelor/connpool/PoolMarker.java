/*
 * Declares an empty public class with no members.
 */
package com.welrelor.connpool;

public class PoolMarker {
}
