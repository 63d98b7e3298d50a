/*
 * Collects each message it receives into a new Column, using the text as its name; the updatable
 * flag defaults to true.
 */
package com.welrelor.data;

import java.util.ArrayList;

public class Columns extends ArrayList implements MessageSink {

    public void showMessageWithFlag(String message, boolean updatable) {
        Column col = new Column();
        col.name = message;
        col.updatable = updatable;
        add(col);
    }

    public void showMessage(String message) {
        showMessageWithFlag(message, true);
    }
}
