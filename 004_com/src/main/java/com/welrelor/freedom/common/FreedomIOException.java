/*
 * Groups I/O failures under FreedomException; each constructor forwards its message key, format
 * arguments, separate log text or wrapped IOException to the matching superclass constructor and
 * adds no state of its own.
 */
package com.welrelor.freedom.common;

import java.io.IOException;

/**
 *
 * IO error occurred.
 *
 *
 */
public class FreedomIOException extends FreedomException {

    public FreedomIOException(String err) {
        super(err);
    }

    public FreedomIOException(String err, Object[] args) {
        super(err, args);
    }

    public FreedomIOException(String err, String logMsg) {
        super(err, logMsg);
    }

    public FreedomIOException(String err, Object[] args, String logMsg) {
        super(err, args, logMsg);
    }

    public FreedomIOException(IOException e) {
        super(e);
    }
}
