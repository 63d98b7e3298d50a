package com.welrelor.util;

/**
 * Implemented by objects that can both read themselves
 * from and write themselves to a String.
 */
public interface StringSerializable {
    /**
     * @param str value stored in String format
     * @throws Exception if the string could not be understood
     */
    void readFromString(String str) throws Exception;
    
    /**
     * @return a String representing this object
     * @throws Exception if problems occurred
     */
    String writeToString() throws Exception;
}
