/*
 * NamingException that carries the underlying exception for getWrappedException. Unless told not
 * to, it logs that exception through the ServiceRegistry context as it is built.
 */
package com.welrelor.freedom.webdav;

import javax.naming.NamingException;

import com.welrelor.freedom.bootstrap.ServiceRegistry;

class DavNamingException extends NamingException {
    private Exception cause;

    Exception getWrappedException() {
        return this.cause;
    }

    /**
     * When logError is true, the wrapped exception is also logged through the registry context.
     */
    DavNamingException(String message, Exception ex, boolean logError) {
        super(message);
        this.cause = ex;
        if (logError) {
            ServiceRegistry.getContext().logError(ex);
        }
    }

    DavNamingException(String message, Exception ex) {
        this(message, ex, true);
    }

    /**
     * No message is set, and the wrapped exception is always logged.
     */
    DavNamingException(Exception ex) {
        this.cause = ex;
        ServiceRegistry.getContext().logError(ex);
    }
}
