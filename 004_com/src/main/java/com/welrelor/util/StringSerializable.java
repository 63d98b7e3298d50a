/*
 * Contract for objects that save their state as a String and restore it.
 */
package com.welrelor.util;

public interface StringSerializable {

    public void readFromString(String s) throws Exception;

    public String writeToString() throws Exception;
}
