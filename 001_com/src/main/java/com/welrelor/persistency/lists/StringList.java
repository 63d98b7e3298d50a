package com.welrelor.persistency.lists;

import com.welrelor.persistency.FieldNameVisitor;

import java.util.ArrayList;

/**
 * Simple FieldNameVisitor implementation. Just a string list
 *
 */

public class StringList extends ArrayList implements FieldNameVisitor {

    public void addFieldName(String text) {
        add(text);
    }
}
