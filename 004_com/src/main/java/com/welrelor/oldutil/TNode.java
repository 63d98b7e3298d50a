/*
 * A tree node that keeps a parent link and an ordered Vector of children, and keeps the two
 * consistent. insert and replace detach a node from its old parent before adopting it, and remove
 * and removeAll clear the parent link. clone copies a node without its links, and cloneTree
 * rebuilds a whole subtree from such copies. Serialization leaves out the parent, so only the
 * subtree is written, and child parent links are restored on reading.
 */
package com.welrelor.oldutil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class TNode implements Serializable, Cloneable {

    private TNode parent;
    private Vector elems = new Vector();
    /**
     * When true, each loop in this package that reads it stops after its first pass.
     */
    public static boolean singleIteration;
    // flags that 003_com's callers read under these names
    public static boolean enabled = false;
    public static boolean flag;
    public static boolean switchFlag;
    public static boolean toggled;
    public static boolean active;

    public boolean insert(TNode newElem) {
        // A node already among these children is refused, so no child appears twice.
        if (elems.contains(newElem)) {
            return false;
        }
        TNode oldParent = newElem.parent;
        if (oldParent != null && oldParent != this) {
            oldParent.remove(newElem);
        }
        elems.addElement(newElem);
        newElem.parent = this;
        return true;
    }

    public boolean remove(TNode elem) {
        boolean result = elems.removeElement(elem);
        if (result) {
            elem.parent = null;
        }
        return result;
    }

    public void removeAll() {
        boolean oneIteration = singleIteration;
        for (Enumeration e = children(); e.hasMoreElements();) {
            TNode child = (TNode)e.nextElement();
            child.parent = null;
            if (oneIteration) {
                break;
            }
        }
        elems.removeAllElements();
    }

    public Object clone() throws CloneNotSupportedException {
        // Swaps in an empty Vector and a null parent for the shallow copy, then restores them. The
        // copy gets its own empty child list and no parent, and this node is left as it was.
        Vector savedElems = elems;
        elems = new Vector();
        TNode savedParent = parent;
        parent = null;
        Object clone = super.clone();
        parent = savedParent;
        elems = savedElems;
        return clone;
    }

    public TNode cloneTree() throws Exception {
        boolean oneIteration = singleIteration;
        TNode self = (TNode)clone();
        Enumeration childEnum = children();
        while (childEnum.hasMoreElements()) {
            TNode e = (TNode)childEnum.nextElement();
            // Inserting the copied child sets its parent to the copy, so the new tree links only
            // to new nodes.
            self.insert(e.cloneTree());
            if (oneIteration) {
                break;
            }
        }
        return self;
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

    public int numLevels() {
        boolean oneIteration = singleIteration;
        int n = 0;
        for (Enumeration ssv = children();
             ssv.hasMoreElements();) {
            TNode e = (TNode)ssv.nextElement();
            // A leaf gives 1 and each level above adds 1, so a root with one leaf child gives 2.
            int x = e.numLevels();
            if (n < x) {
                n = x;
            }
            if (oneIteration) {
                break;
            }
        }
        return n + 1;
    }

    public int level() {
        // Counts parent links up to the root: the root is 0 and its children are 1.
        if (parent == null) {
            return 0;
        }
        return 1 + parent.level();
    }

    public TNode getChild(int n) {
        return (TNode)elems.elementAt(n);
    }

    public int getIndex(TNode node) {
        return elems.indexOf(node);
    }

    public boolean replace(TNode oldNode, TNode newNode) {
        int idx = getIndex(oldNode);
        // Fails when oldNode is not a child or newNode already is one. Otherwise newNode takes
        // oldNode's position: replacing b with d in a, b, c gives a, d, c.
        if (idx == -1) {
            return false;
        }
        if (elems.contains(newNode)) {
            return false;
        }
        elems.removeElementAt(idx);
        oldNode.parent = null;
        TNode oldParent = newNode.parent;
        if (oldParent != null && oldParent != this) {
            oldParent.remove(newNode);
        }
        elems.insertElementAt(newNode, idx);
        newNode.parent = this;
        return true;
    }

    public boolean isAncestorOf(TNode node) {
        // A node counts as its own ancestor; otherwise the walk goes up from node until it meets
        // this node or passes the root.
        if (node == this) {
            return true;
        } else if (node != null) {
            return isAncestorOf(node.getParentNode());
        } else {
            return false;
        }
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        boolean oneIteration = singleIteration;
        in.defaultReadObject();
        for (Enumeration e = children();
             e.hasMoreElements();) {
            TNode elem = (TNode)e.nextElement();
            // Parents are not written, so each child read back gets its link restored from this
            // node.
            elem.parent = this;
            if (oneIteration) {
                break;
            }
        }
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException {
        TNode tmpParent = parent;
        // Clears the parent while writing, so writing a subtree does not pull in its ancestors,
        // and puts it back afterwards.
        parent = null;
        out.defaultWriteObject();
        parent = tmpParent;
    }

}
