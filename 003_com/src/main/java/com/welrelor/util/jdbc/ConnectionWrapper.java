package com.welrelor.util.jdbc;

import java.sql.Connection;

/**
 * A Connection that hands every call to the connection it wraps (<code>delegate</code>);
 * subclasses change some of them. The delegating connection of com.welrelor.util.db under
 * the name that the 003 pool uses.
 */
public class ConnectionWrapper extends com.welrelor.util.db.DelegatingConnection {

    protected ConnectionWrapper(Connection delegate) {
        super(delegate);
    }
}
