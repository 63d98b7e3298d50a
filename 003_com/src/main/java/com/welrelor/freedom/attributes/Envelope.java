/*
 * Outbound item that knows the connection it belongs to.
 */
package com.welrelor.freedom.attributes;

import com.welrelor.freedom.server.Connection2;

public interface Envelope {
    Connection2 getContext();
}
