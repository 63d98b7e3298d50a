package com.welrelor.util;

/**
 * Named settings of a tool run.
 */
public interface Parameters {

    String getValue(String name);

    long getLong(String name);
}
