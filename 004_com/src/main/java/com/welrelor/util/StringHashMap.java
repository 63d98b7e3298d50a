package com.welrelor.util;

import java.util.HashMap;

/** A HashMap tagged with the Marker interface.
 */
public class StringHashMap extends HashMap implements Marker
{
}
