package com.welrelor.versit;

/**
 * Signals Versit specific errors.
 */

public class VersitException extends Exception {

    public VersitException(String pStr) {
        super(pStr);
    }


}
