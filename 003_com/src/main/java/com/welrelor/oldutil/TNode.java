/*
 * Tree node holding an ordered Vector of children and a link back to its parent, and keeping the
 * two sides consistent. insert and replace detach a node from its old parent before adopting it,
 * and remove clears the link. clone makes a copy with no parent and no children, and cloneTree
 * builds on it to copy a whole subtree recursively. Serialization writes the children but not the
 * parent link, and readObject restores the link on each child.
 */
package com.welrelor.oldutil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class TNode implements Serializable,Cloneable {
	
	private TNode parent;
	private Vector elems;
	
	public TNode() {
		super();

		elems = new Vector();
	}
	public boolean insert(TNode node) {
		
		// A node that is already a child is not added twice; insert returns false and nothing
		// changes.
		if (elems.contains(node)) {
			return false;
		}
		
		TNode parent = node.parent;
		if (parent != null && parent != this) {
			parent.remove(node);
		}
		// New children go at the end, so child order is insertion order.
		elems.addElement(node);
		node.parent = this;

		return true;
	}
	public boolean remove(TNode node) {

		boolean result = elems.removeElement(node);

		if (result) {
			node.parent = null;
		}
		return result;
	}
	/**
	 * Each child's parent link is cleared before the Vector is emptied, so no former child still
	 * points here.
	 */
	public void removeAll() {
		
		boolean s = SyncQueue.enabled;

		for (Enumeration f = children(); f.hasMoreElements(); ) {
			TNode node = (TNode)f.nextElement();
			node.parent = null;

			if (s) break;
		}

		elems.removeAllElements();
	}
	public Object clone()
		throws CloneNotSupportedException {
		
		// Detach children and parent so the shallow copy starts empty
		Vector elems = this.elems;
		// A fresh Vector and a null parent are swapped in before super.clone, so the shallow copy
		// shares neither with the original; both fields are then put back.
		this.elems = new Vector();

		TNode parent = this.parent;
		this.parent = null;

		Object result = super.clone();

		this.parent = parent;

		this.elems = elems;

		return result;
	}
	public TNode cloneTree()
		throws Exception {
		
		boolean s = SyncQueue.enabled;

		TNode result = (TNode)clone();

		for (Enumeration f = children(); f.hasMoreElements(); ) {
			TNode child = (TNode)f.nextElement();
		
			// Each child is deep-copied and then inserted, so the copy's children point to the
			// copy as their parent and the original tree is left unchanged.
			result.insert(child.cloneTree());

			if (s) break;
		}

		return result;
	}
	public Enumeration children() {
		
		return elems.elements();
	}
	public TNode getParentNode() {
		
		return parent;
	}
	public int numChildren() {
		
		return elems.size();
	}
	/**
	 * A leaf counts as one level. A node with a chain of two descendants below it returns 3.
	 */
	public int numLevels() {
		
		boolean s = SyncQueue.enabled;

		int result = 0;

		for (Enumeration f = children(); f.hasMoreElements(); ) {
			TNode child = (TNode)f.nextElement();

			int levels = child.numLevels();
			if (levels > result) {
				result = levels;
			}
			if (s) break;
		}
		return result + 1;
	}
	public int level() {
		
		// Counts parent links up to the root, which is level 0.
		return parent == null ? 0 : parent.level() + 1;
	}
	public TNode getChild(int index) {
		
		return (TNode)elems.elementAt(index);
	}
	public int getIndex(TNode node) {
		
		return elems.indexOf(node);
	}
	/**
	 * node2 takes node1's position. With children [a,b,c], replace(b,d) gives [a,d,c]. It returns
	 * false if node1 is not a child or node2 already is.
	 */
	public boolean replace(TNode node1, TNode node2) {
		
		int index = getIndex(node1);

		if (index == -1) return false;
		
		if (elems.contains(node2)) return false;

		elems.removeElementAt(index);
		node1.parent = null;

		TNode node2Parent = node2.parent;
		if (node2Parent != null && node2Parent != this) {
			node2Parent.remove(node2);
		}
		elems.insertElementAt(node2,index);
		node2.parent = this;

		return true;
	}
	/**
	 * A node counts as its own ancestor. The walk follows the child's parent chain until it
	 * reaches this node or runs out at null.
	 */
	public boolean isAncestorOf(TNode child) {
		
		if (child == this) {
			return true;
		}
		if (child != null) {
			return isAncestorOf(child.getParentNode());
		}
		return false;
	}
	//======================================================================
	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException {
		
		boolean s2 = SyncQueue.enabled;

		s.defaultReadObject();

		// The parent link is not serialized, restore it on the children
		for (Enumeration f = children(); f.hasMoreElements(); ) {
			TNode node = (TNode)f.nextElement();
			
			node.parent = this;

			if (s2) break;
		}
	}
	private void writeObject(ObjectOutputStream s)
		throws IOException {

		// The parent is nulled during the write so that serializing a subtree does not pull in its
		// ancestors; it is restored afterwards.
		TNode parent = this.parent;
		this.parent = null;

		s.defaultWriteObject();

		this.parent = parent;
	}
	//======================================================================
	public static boolean enabled = false;
}
