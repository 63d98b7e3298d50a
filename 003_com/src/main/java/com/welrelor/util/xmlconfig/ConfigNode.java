package com.welrelor.util.xmlconfig;

/**
 * A named node (section, parameter or definition) of an XML configuration.
 */
public interface ConfigNode {

    String getName();
}
