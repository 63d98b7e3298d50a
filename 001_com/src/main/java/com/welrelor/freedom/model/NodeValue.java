/*
 * Holds a node and a value, both fixed once built since no setters exist; the long constructor
 * wraps the number in a Long.
 */
package com.welrelor.freedom.model;

/**
 * Pairs a TreeNode with a value.
 */
public class NodeValue {
	
	private Object value;
	private TreeNode node;
	
	public Object getValue() {
		return value;
	}
	
	public TreeNode getNode() {
		return node;
	}
	
	public NodeValue(TreeNode node, long value) {
		this(node, new Long(value));
	}
	
	public NodeValue(TreeNode node, Object value) {
		super();
		this.node = node;
		this.value = value;
	}
	
}
