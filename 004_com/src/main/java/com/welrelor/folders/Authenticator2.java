/*
 * Declares a string check, a three-string change that may throw, and a string lookup.
 */
package com.welrelor.folders;

public interface Authenticator2 {
    boolean isValid(String s);

    void applyChange(String s, String s1, String s2) throws Exception;

    String resolve(String s) throws Exception;
}
