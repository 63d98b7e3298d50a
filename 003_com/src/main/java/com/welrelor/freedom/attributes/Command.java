/*
 * Carries a raw text payload together with the connection it belongs to; toString returns that
 * text unchanged.
 */
package com.welrelor.freedom.attributes;

import com.welrelor.freedom.server.Connection2;

public class Command implements Envelope {
    private Connection2 context;
    private String text;

    public Command(Connection2 context, String text) {
        this.context = context;
        this.text = text;
    }

    public Connection2 getContext() {
        return context;
    }

    public String toString() {
        return text;
    }
}
