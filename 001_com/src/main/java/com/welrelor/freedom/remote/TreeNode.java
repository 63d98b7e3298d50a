/*
 * Base of the serialisable tree that is sent to the client. Each node keeps a label, a numeric id,
 * a count, a loaded flag, links to its parent and sibling, and a child list created on first use.
 * writeTo emits the type code, the child count, each child recursively, then the id, label and
 * count. readNode reads the type code to pick a subclass, whose constructor calls the ValueReader
 * constructor here to read the rest in the same order. addChild links each child to its parent,
 * and getIdPath later walks those links upward.
 */
package com.welrelor.freedom.remote;

import com.welrelor.util.EmptyEnumeration;
import com.welrelor.util.text.ValueReader;
import com.welrelor.util.text.ValueWriter;
import com.welrelor.util.text.Writable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class TreeNode implements TypeCodes,Writable {
  protected final static int TYPE_EVENT=4;
  protected final static int TYPE_CONTACT=3;
  protected final static int TYPE_MESSAGE=2;
  protected final static int TYPE_MAIL=1;
  protected final static int TYPE_FOLDER=0;
  
  public void setCount(int count) {
    this.count=count;
  }

  public int getCount() {
    return count;
  }

  /**
   * Consumes only the leading type code; a code other than the five listed raises an Exception
   * that names it.
   */
  public static TreeNode readNode(ValueReader in) throws Exception {
    int type=in.readInt();
    switch (type) {
      case TYPE_EVENT:
        return new DatedEntry(in);
      case TYPE_FOLDER:
        return new IndexedEntry(in);
      case TYPE_CONTACT:
        return new ContactNode(in);
      case TYPE_MESSAGE:
        return new FolderEntry(in);
      case TYPE_MAIL:
        return new MessageEntry(in);
      default:
        throw new Exception("Unknown CLDCDatum type: "+type);
    }
  }

  private TreeNode sibling;
  private TreeNode parent;
  private Vector children;
  /**
   * Set by addChild and cleared by reset, whether or not any child is still held.
   */
  private boolean loaded=false;
  private String label;   
  private int count;
  private long nodeId;
  
  protected abstract int getType();

  public void setLoaded(boolean loaded) {
    this.loaded=loaded;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public TreeNode getSibling() {
    return sibling;
  }

  public void setSibling(TreeNode sibling) {
    this.sibling=sibling;
  }

  public TreeNode getParent() {
    return parent;
  }

  public void setParent(TreeNode parent) {
    this.parent=parent;
  }

  public void setLabel(String label) {
    this.label=label;
  }

  public void setNodeId(long id) {
    nodeId=id;
  }

  /**
   * Drops every child and marks the node unloaded; after this getChildren returns the empty
   * enumeration.
   */
  public void reset() {
    children=null;
    loaded=false;
  }

  public void removeChild(TreeNode child) {
    if (children!=null)
      children.removeElement(child);
  }

  public void addChild(TreeNode child) {
    if (child==null)
      return;
      
    // The node counts as loaded as soon as any non-null child arrives.
    loaded=true;

    // Children are keyed by label: adding a child whose label equals an existing child's label
    // replaces that child, so addChild leaves at most one child per label.
    TreeNode existing=findChildByLabel(child.getLabel());                
    if (existing!=null) {
      /* Replace an existing child with the same label */
      removeChild(existing);
    }        
        
    if (children==null)
      children=new Vector();
        
    children.addElement(child);
    child.setParent(this);
  }

  /**
   * Collects the node ids from the top of the tree down to this node;
   * a node sharing its parent's id is not counted twice.
   */
  public long[] getIdPath() {
    // Depth counts only the upward steps where the id changes; for example root id 0, then A id 5,
    // then B id 5, then C id 9 gives C a depth of 2.
    int depth=computeDepth();
    if (depth==0)
      throw new Error("Can't calculate the IdPath of the root node");

    long[] path=new long[depth];
    TreeNode node=this;
    // In that example the loop sets path[1]=9 from C, skips B because it shares A's id, sets
    // path[0]=5 from A and stops at i=-1 without reading the root's id.
    for (int i=depth-1;i>=0;) {
      if (node.getNodeId()!=node.getParent().getNodeId()) {
        path[i]=node.getNodeId();
        --i;
      }
      node=node.getParent();
    }
    return path;
  }

  /**
   * Recursive, so stack use grows with the tree's height; a node without a parent has depth 0.
   */
  private int computeDepth() {
    if (parent==null)
      return 0;
    if (parent.nodeId==nodeId)
      return parent.computeDepth();
    return parent.computeDepth()+1;
  }

  public TreeNode findChildByLabel(String label) {
    Enumeration e=getChildren();
    while (e.hasMoreElements()) {
      TreeNode n=(TreeNode)e.nextElement();
      if (n.getLabel().equals(label))
        return n;
    }
    return null;
  }

  public TreeNode findChildById(long id) {
    Enumeration e=getChildren();
    while (e.hasMoreElements()) {
      TreeNode n=(TreeNode)e.nextElement();
      if (n.getNodeId()==id)
        return n;
    }
    return null;
  }

  public Enumeration getChildren() {
    if (children==null)
      return EmptyEnumeration.getInstance();
    return children.elements();
  }

  public int getChildCount() {
    if (children==null)
      return 0;       
    return children.size();
  }

  /**
   * Children are written before this node's own id, label and count, which is the order the
   * ValueReader constructor reads them back in.
   */
  public void writeTo(ValueWriter out) throws IOException {
    out.writeInt(getType());
    out.writeInt(getChildCount());
    Enumeration e=getChildren();
    while (e.hasMoreElements()) {
      TreeNode n=(TreeNode)e.nextElement();
      n.writeTo(out);
    }
    out.writeLong(getNodeId());
    out.writeString(getLabel());
    out.writeInt(getCount());
  }

  protected static void writeString(String s,ValueWriter out) throws IOException {
    if (s==null)
      s="";
    out.writeString(s);
  }

  public String getTitle() {
    return label;
  }

  public String getLabel() {
    return label;
  }
  
  public long getNodeId() {
    return nodeId;
  }

  public TreeNode(long nodeId,String label,int count) {
    this.nodeId=nodeId;
    this.label=label;
    this.count=count;
  }

  /**
   * Each child, together with its own children, is read in full through readNode and attached with
   * addChild before this node's fields are read.
   */
  public TreeNode(ValueReader in) throws Exception {
    int size=in.readInt();
    for (int ii=0;ii<size;ii++)
      addChild(readNode(in));
    nodeId=in.readLong();
    label=in.readString();
    count=in.readInt();
  }
}
