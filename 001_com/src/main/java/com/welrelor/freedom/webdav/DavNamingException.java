package com.welrelor.freedom.webdav;

import javax.naming.NamingException;

import com.welrelor.freedom.bootstrap.ServiceRegistry;

class DavNamingException extends NamingException {
    private Exception cause;

    Exception getWrappedException() {
        return this.cause;
    }

    /**
     * When flag is true, the wrapped exception is also logged through the registry context.
     */
    DavNamingException(String message, Exception ex, boolean flag) {
        super(message);
        this.cause = ex;
        if (flag) {
            ServiceRegistry.getContext().logError(ex);
        }
    }

    DavNamingException(String message, Exception ex) {
        this(message, ex, true);
    }

    /**
     * Always logs the cause. The message is left unset.
     */
    DavNamingException(Exception ex) {
        this.cause = ex;
        ServiceRegistry.getContext().logError(ex);
    }
}
