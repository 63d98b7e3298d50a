package com.welrelor.freedom.model;

import com.welrelor.freedom.bootstrap.Messages;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Tree Node whose ids can be restored from a datum tree.
 */
public class TreeNode extends app.common.TreeNode implements Cloneable, Serializable {

  /**
   * Id restored from a Datum by restoreFrom; 0 is the default and means no id, as hasNodeId shows.
   */
  private long nodeId;
  /**
   * Logical parent, set by releaseChildren on nodes taken out of the tree and cleared by addChild
   * once the node has a tree parent.
   */
  private TreeNode parent; // logical tree parent

  private String name2;
  private String MISMATCH_MESSAGE = "The id tree and the datum tree do not match";

  /**
   * Compares names only, not tree links. The separator is appended before the prefix test, so "a /
   * b" is an ancestor of "a / b / c" but not of "a / bc".
   */
  public boolean isAncestorOf(TreeNode node) {
    return node.getName2().startsWith(String.valueOf(getName2()).concat(String.valueOf(PATH_SEPARATOR)));
  }

  public TreeNode(String name) {
    name2 = name;
    nodeId = getDefaultId();
  }

  /**
   * Return the container's path.
   */
  public String getParentPath(String language) {
    // resolveName ignores its argument in this class and returns the node name. "a / b / c" gives
    // "a / b"; a name without " / " gives "".
    String name = resolveName(language);
    int i = name.lastIndexOf(" / ");
    if (i == -1) {
      return "";
    }
    return name.substring(0, i);
  }

  /**
   * Counts " / " in the name: "a / b / c" gives 2, a plain name gives 0.
   */
  public int getSeparatorCount() {
    int count = 0;
    String name = getName2();
    int pos = name.indexOf(" / ");
    for (; pos != -1; pos = name.indexOf(" / ", pos + 1)) {
      count++;
    }
    return count;
  }

  /**
   * Returns the top name.
   */
  public String getRootName() {
    String s = getName2();
    int i = s.indexOf(" / ");
    if (i == -1) {
      return s;
    }
    return s.substring(0, i);
  }

  /**
   * Returns the leaf name.
   */
  public String getLeafName(String language) {
    // The whole separator is skipped, so "a / b / c" gives "c" with no leading space.
    String name = resolveName(language);
    int i = name.lastIndexOf(" / ");
    if (i == -1) {
      return name;
    }
    return name.substring(i + " / ".length());
  }

  /**
   * Pre-order walk. Only container children are added or descended into, so containers below a
   * non-container are never reached.
   */
  private void collectDescendants(Collection collection) {
    Enumeration e = children();

    while (e.hasMoreElements()) {
      TreeNode node = (TreeNode) e.nextElement();

      if (node.isContainer()) {
        collection.add(node);
        node.collectDescendants(collection);
      }
    }
  }

  /**
   * Return all descendant containers of this container.
   */
  public TreeNode[] getDescendants() {
    ArrayList al = new ArrayList();
    collectDescendants(al);
    return (TreeNode[]) al.toArray(new TreeNode[al.size()]);
  }

  /**
   * Return the depth of this node. Zero represents a root node.
   */
  public int depth() {
    // Uses getParentNode, so a released node still counts its logical parent.
    TreeNode node = getParentNode();
    if (node == null) {
      return 0;
    }
    return node.depth() + 1;
  }

  /**
   * Remove the children from the tree, keeping this node as their logical parent.
   */
  public void releaseChildren() {
    // The logical parent must be set before removeAllChildren; otherwise the children keep no
    // parent link at all and become orphans.
    Enumeration e = children();
    while (e.hasMoreElements()) {
      TreeNode node = (TreeNode) e.nextElement();
      node.setParent(this);
    }

    removeAllChildren();
  }

  /**
   * Return the direct descendant containers of this container.
   */
  public TreeNode[] getContainerChildren() {
    // The array is sized by a separate counting pass, so the children must not change between the
    // count and the fill.
    TreeNode[] a = new TreeNode[countContainerChildren()];
    int i = 0;

    Enumeration e = children();
    while (e.hasMoreElements()) {
      TreeNode node = (TreeNode) e.nextElement();

      if (node.isContainer()) {
        a[i++] = node;
      }
    }

    return a;
  }

  /**
   * Return the number of container children.
   */
  public int countContainerChildren() {
    int i = 0;
    Enumeration e = children();
    while (e.hasMoreElements()) {
      if (((TreeNode) e.nextElement()).isContainer()) {
        i++;
      }
    }

    return i;
  }

  /**
   * Return the direct descendants of this container.
   */
  public TreeNode[] getChildren() {
    TreeNode[] a = new TreeNode[childCount()];
    int i = 0;

    Enumeration e = children();
    while (e.hasMoreElements()) {
      TreeNode node = (TreeNode) e.nextElement();
      a[i++] = node;
    }

    return a;
  }

  public boolean addChild(app.common.TreeNode imutable) {
    // Throws ClassCastException for a base node that is not this TreeNode.
    TreeNode datum = (TreeNode) imutable;

    // check for a name clash.
    TreeNode node = getChildByName(datum.getName2());

    // A different child with the same name is removed, so names stay unique among direct children.
    // Re-adding the same node is no clash.
    if (node != null && node != datum) {
      removeChild(node);
    }

    boolean added = super.addChild(datum);

    // the node now has a tree parent, so clear its logical parent.
    if (added) {
      datum.setParent(null);
    }

    return added;
  }

  public TreeNode getParentNode() {
    // The tree parent wins; the logical parent is used only when the node is detached.
    TreeNode node = getLinkedParent();

    if (node == null) {
      // get the tree parent instead.
      node = getParent2();
    }

    return node;
  }

  public TreeNode getLinkedParent() {
    return (TreeNode) getParent();
  }

  /**
   * Each child name goes to Messages.lookupOrDefault as the default, with language and key as the other
   * arguments, and the returned text is compared. The first match in depth-first order wins.
   */
  protected TreeNode findByTransformedName(String name, boolean recursive, String language, String key) {
    Enumeration e = children();
    while (e.hasMoreElements()) {

      TreeNode node = (TreeNode) e.nextElement();
      String translated = Messages.lookupOrDefault(language, key, node.getName2());

      if (translated.equals(name)) {
        return node;
      }

      if (recursive) {
        TreeNode match = node.findByTransformedName(name, recursive, language, key);
        if (match != null) {
          return match;
        }
      }
    }

    return null;
  }

  /**
   * Exact, case-sensitive match. With recursive set the search is depth-first, so a match under an
   * earlier child beats a later direct child.
   */
  public TreeNode findByName(String name, boolean recursive) {
    Enumeration e = children();
    while (e.hasMoreElements()) {
      TreeNode node = (TreeNode) e.nextElement();

      if (node.getName2().equals(name)) {
        return node;
      }

      if (recursive) {
        TreeNode match = node.findByName(name, recursive);
        if (match != null) {
          return match;
        }
      }
    }

    return null;
  }

  /**
   * Find the node with the specified name.
   */
  public TreeNode getChildByName(String name) {
    return findByName(name, false);
  }

  /**
   * Joins with '/', not the " / " used inside names. Parents that yield "" add no leading slash:
   * "Top" then "Sub" gives "Top/Sub".
   */
  public String getQualifiedPath(String language) {
    TreeNode node = getParentNode();
    String name = resolveName(language);

    if (node == null) {
      return name;
    }

    String parentPath = node.getQualifiedPath(language);

    if (parentPath.length() == 0) {
      return name;
    } else {
      return String.valueOf(new StringBuffer(String.valueOf(parentPath)).append('/').append(name));
    }
  }

  public String resolveName(String language) {
    return getName2();
  }

  /**
   * Matches by identity. Returns null when node is not a child or is the last one.
   */
  public TreeNode getNextSibling(TreeNode node) {

    boolean found = false;

    Enumeration e = children();
    while (e.hasMoreElements()) {
      TreeNode child = (TreeNode) e.nextElement();

      if (found) {
        return child;
      }

      if (child == node) {
        found = true;
      }
    }

    return null;
  }

  /**
   * Returns null when node is the first child or not a child.
   */
  public TreeNode getPreviousSibling(TreeNode node) {

    TreeNode previous = null;

    Enumeration e = children();
    while (e.hasMoreElements()) {

      TreeNode child = (TreeNode) e.nextElement();

      if (child == node) {
        return previous;
      }

      previous = child;
    }
    return null;
  }

  public boolean isSelectable() {
    return true;
  }

  /**
   * Determine whether this node is expandable from it's current state.
   */
  public boolean isExpandable() {
    return true;
  }

  /**
   * Recover the tree from a data-set of valid objects.
   */
  public void restoreFrom(Datum imutableObject) throws Exception {

    // restore the values of the node.
    // --------------------------------------------------------------------------
    nodeId = imutableObject.getValue();

    // restore the structure of the tree.
    // --------------------------------------------------------------------------
    Enumeration data = imutableObject.children();
    // Children are matched to data by position, so both trees must have the same shape.
    Enumeration children = children();

    while (data.hasMoreElements()) {

      if (!children.hasMoreElements()) {
        throw new Exception(MISMATCH_MESSAGE);
      }

      Datum datum = (Datum) data.nextElement();
      ((TreeNode) children.nextElement()).restoreFrom(datum);
    }

    // Ids already written stay changed when either mismatch is thrown.
    if (children.hasMoreElements()) {
      throw new Exception(MISMATCH_MESSAGE);
    }
  }

  public String getIconPath() {
    return "ic/unknown.gif";
  }

  /**
   * Return the logical parent in the tree.
   */
  public TreeNode getParent2() {
    return parent;
  }

  /**
   * Attach this node to a new parent node.
   */
  public void setParent(TreeNode node) {
    parent = node;
  }

  public boolean isContainer() {
    return false;
  }

  /**
   * Return the components of the path.
   */
  public long[] getIdPath() {
    // The root's own id is excluded. At depth 3 the result is [depth-1 ancestor, parent, this].
    int depth = depth();
    if (depth == 0) {
      throw new Error("Can't calculate the IdPAth of the root node");
    }
    long[] ids = new long[depth];
    TreeNode node = this;

    for (int level = depth - 1; level >= 0; level--) {
      ids[level] = node.getContent();
      node = node.getParentNode();
    }

    return ids;
  }

  public String getTopName() {
    // First segment of the '/'-joined full path. getRootName instead splits the name on " / ".
    String s = getFullPath();
    int i = s.indexOf('/');
    if (i == -1) {
      return s;
    }
    return s.substring(0, i);
  }

  public Object clone() throws CloneNotSupportedException {
    // The clone starts with id 0; this node gets its own id back after super.clone.
    long id = nodeId;
    nodeId = getDefaultId();
    Object copy =  super.clone();
    nodeId = id;
    return copy;
  }

  public static final String PATH_SEPARATOR = " / ";

  /**
   * Return the default value that denotes no content.
   */
  private long getDefaultId() {
    return 0;
  }

  /**
   * Sets the nodeId attribute of the TreeNode object
   *
   * @param l The new nodeId value
   */
  public void setNodeId(long l) {
    nodeId = l;
  }

  public long getNodeId() {
    return nodeId;
  }

  /**
   * Returns the id value for this node.
   */
  public long getContent() {
    return nodeId;
  }

  /**
   * The id value, as most callers name it.
   */
  public long getId() {
    return getContent();
  }

  public void setName(String s) {
    name2 = s;
  }

  public String getName2() {
    return name2;
  }

  public String getName() {
    return getName2();
  }

  /**
   * Determine whether this node is a free-floating orphan from the main tree.
   */
  public boolean isOrphan() {
    // An orphan has neither a tree parent nor a logical parent.
    return getLinkedParent() == null && getParent2() == null;
  }

  /**
   * Return the full path name.
   */
  public String getFullPath() {
    TreeNode node = getParentNode();

    if (node == null) {
      return getName2();
    }

    String s = node.getFullPath();
    if (s.length() == 0) {
      return getName2();
    }

    return String.valueOf(new StringBuffer(String.valueOf(s)).append('/').append(getName2()));
  }

  /**
   * Determine whether this node has a non-zero id.
   */
  public boolean hasNodeId() {
    return getContent() != 0;
  }

  /**
   * Pre-order, with this node first; the first match wins. Searching for 0 matches any node
   * without an id.
   */
  public TreeNode findById(long l) {
    TreeNode folder = null;

    if (getContent() == l) {
      folder = this;
    } else {
      Enumeration e = children();

      while (e.hasMoreElements() && folder == null) {
        TreeNode node = (TreeNode) e.nextElement();
        folder = node.findById(l);
      }
    }

    return folder;
  }
}
