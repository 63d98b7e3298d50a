/*
 * Adapts ValueNode to Swing's TreeNode by forwarding child, parent and index queries to the TNode
 * methods it inherits. A node counts as a leaf when it has no children, and it displays its
 * value's text.
 */
package com.welrelor.oldutil;

import javax.swing.tree.TreeNode;

public class SwingTreeNode
	extends ValueNode
	implements TreeNode
{
	public SwingTreeNode(Object value) {
		super(value);
	}

	public TreeNode getChildAt(int index) {
		return (TreeNode)getChild(index);
	}
	public int getChildCount() {
		return numChildren();
	}
	public TreeNode getParent() {
		return (TreeNode)getParentNode();
	}

	public int getIndex(TreeNode node) {
		return super.getIndex((TNode)node);
	}

	public boolean getAllowsChildren() {return true;}

	public boolean isLeaf() {
		return getChildCount()==0;
	}

	public String toString() {
		return value.toString();
	}
}
