package com.welrelor.util.xml;

import java.util.Enumeration;
import java.util.Vector;

import org.kxml.kdom.Element;
import org.kxml.kdom.Node;

/**
* Utility methods for querying and manipulating
* the KXML dom.
*/
public class KXMLUtil {

  /** Given a path like A/B/C, it will attempt to resolve such
    * a path inside the node n. It is absolutely necessary the A is
    * one of the children of n:
    * <pre>
    * &lt;n&gt;
    * &lt;A&gt;
    *  &lt;B&gt;
    *    &lt;C&gt;</pre>
    */
  public static Node getChildNode(Node n, String path) {
    return getChildNode(n, path, 0);
  }

  /**
   * The cast fails if the matched node is not an Element.
   */
  public static Element getChildElement(Node n, String path) {
    return (Element) getChildNode(n, path, 0);
  }

  /** As getChildNode(), but returns the textual value of the leaf */
  public static String getChildNodeText(Node n, String name) {
    Node child = getChildNode(n, name);
    if (child != null)
      return child.getText();
    return null;
  }

  /** Returns all children with the given name */
  public static Enumeration getChildNodes(Node n, String name) {
    Object child;
    int count = n.getChildCount();
    Vector v = new Vector();
    for (int i = 0; i < count; i++) {
      child = n.getChild(i);
      if (child instanceof Node) {
	Node nchild = (Node) child;
	if (nchild.getName().equals(name))
	  v.addElement(nchild);
      }
    }
    return v.elements();
  }

  /**
   * Resolves one '/'-separated segment per call, starting at startpos. Only the first child with a
   * matching name is followed; if its subtree lacks the rest of the path, null is returned without
   * trying later siblings.
   */
  private static Node getChildNode(Node n, String path, int startpos) {

    int count = n.getChildCount();
    Object child;
    int endpos = path.indexOf('/', startpos);
    boolean isLast;
    String name;

    if (endpos == -1) {
      isLast = true;
      name = path.substring(startpos);
    }
    else {
      isLast = false;
      name = path.substring(startpos, endpos);
    }

    for (int i = 0; i < count; i++) {
      child = n.getChild(i);
      if (child instanceof Node) {
	Node nchild = (Node) child;
	if (nchild.getName().equals(name)) {
	  if (isLast)
	    return nchild;
	  else
	    return getChildNode(nchild, path, endpos + 1);
	}
      }
    }
    // No child at this level has the segment's name.
    return null;
  }
}
