/*
 * Common view of config entries by name and text, implemented by GroupNode, ValueNode and
 * Definition.
 */
package com.welrelor.util.config;

public interface ConfigNode {
	public String getName();
	public String getText();
}
