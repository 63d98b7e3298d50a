package com.welrelor.util;

import java.util.Hashtable;

/**
 * A table of named parameters (name to value).
 */
public class ParameterTable extends Hashtable {

    public ParameterTable() {
        super();
    }
}
