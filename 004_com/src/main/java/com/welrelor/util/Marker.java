package com.welrelor.util;

/**
 * A marker interface.
 */
public interface Marker {}
