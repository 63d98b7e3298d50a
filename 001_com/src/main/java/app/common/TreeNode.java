package app.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class TreeNode implements Cloneable, Serializable {
  private TreeNode _parent;
  private Vector _children = new Vector();

  // special serialization of parent links

  private void writeObject( ObjectOutputStream s ) throws IOException
  {
    // do not serialize the parent chain; only the subtree is written
    TreeNode save = _parent;
    _parent = null;
    s.defaultWriteObject();
    _parent = save;
  }

  private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
  {
    s.defaultReadObject();
    // recovered children need their
    // parent links corrected
    for( Enumeration e = children(); e.hasMoreElements(); ) {
      TreeNode child = (TreeNode)e.nextElement();
      child._parent = this;
    }
  }

  public boolean isAncestorOrSelf( TreeNode node )
  {
    if( node == this ) {
      return true;
    }
    else {
      return node == null?(false):isAncestorOrSelf( node.getParent() );
    }
  }

  public boolean replaceChild( TreeNode oldChild, TreeNode newChild )
  {
    int i = indexOfChild( oldChild );

    if( i == -1 ) {
      return false;
    }

    if( _children.contains( newChild ) ) {
      return false;
    }

    _children.removeElementAt( i );
    oldChild._parent = null;

    // if the newChild has a parent already, remove
    // the child from its old parent
    TreeNode oldParent = newChild._parent;
    if( oldParent != null && oldParent != this ) {
      oldParent.removeChild( newChild );
    }

    _children.insertElementAt( newChild, i );
    newChild._parent = this;

    return true;
  }

  public int indexOfChild( TreeNode child )
  {
    return _children.indexOf( child );
  }

  public TreeNode getChild( int i )
  {
    return (TreeNode)_children.elementAt( i );
  }

  public int depth()
  {
    return _parent == null?(0):( _parent.depth() + 1 );
  }

  public int height()
  {
    int h = 0;
    for( Enumeration e = children(); e.hasMoreElements(); ) {
      TreeNode child = (TreeNode)e.nextElement();
      int childHeight = child.height();
      if( childHeight > h ) {
        h = childHeight;
      }
    }
    return h + 1;
  }

  public int childCount()
  {
    return _children.size();
  }

  public TreeNode getParent()
  {
    return _parent;
  }

  public Enumeration children()
  {
    return _children.elements();
  }

  public TreeNode deepCopy() throws Exception
  {
    // Make a shallow copy (without parent or children)
    TreeNode copy = (TreeNode)clone();

    // Recursively add a copy of each child.
    for( Enumeration e = children(); e.hasMoreElements(); ) {
      copy.addChild( ((TreeNode)e.nextElement()).deepCopy() );
    }

    return copy;
  }

  public Object clone() throws CloneNotSupportedException
  {
    // Keep the new node from linking to its child
    // and parent by temporarily replacing them, then
    // calling super.clone()
    Vector tmpChildren = _children;
    _children = new Vector();
    TreeNode tmpParent = _parent;
    _parent = null;

    Object clone = super.clone();

    _parent = tmpParent;
    _children = tmpChildren;

    return clone;
  }

  public void removeAllChildren()
  {
    for( Enumeration e = children(); e.hasMoreElements(); ) {
      TreeNode child = (TreeNode)e.nextElement();
      child._parent = null;
    }
    _children.removeAllElements();
  }

  public boolean removeChild( TreeNode node )
  {
    boolean result = _children.removeElement( node );
    if( result ) {
      node._parent = null;
    }
    return result;
  }

  public boolean addChild( TreeNode node )
  {
    if( _children.contains( node ) ) {
      return false;
    }

    // if the child has a parent already, remove
    // the child from its old parent
    TreeNode oldParent = node._parent;
    if( oldParent != null && oldParent != this ) {
      oldParent.removeChild( node );
    }

    _children.addElement( node );
    node._parent = this;
    return true;
  }

}
