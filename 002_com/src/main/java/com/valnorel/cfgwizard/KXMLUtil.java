/*
 * Looks up children of a kXML DOM node by element name. Path lookups split the path on '/' and go
 * down one level per segment through the private recursive getChildNode. getChildNodes collects
 * every direct child that has the given name. A missing segment makes a lookup return null.
 */
package com.valnorel.cfgwizard;

import java.util.Enumeration;
import java.util.Vector;

import org.kxml.kdom.Element;
import org.kxml.kdom.Node;

public class KXMLUtil
{
  public static Node getChildNode(Node node, String path)
  {

    return getChildNode(node, path, 0);
  }

  public static Element getChildElement(Node node, String path)
  {

    // The cast assumes the matched node is an Element; a null result passes through as null.
    return (Element) getChildNode(node, path, 0);
  }

  public static String getChildNodeText(Node node, String name)
  {
    Node child = getChildNode(node, name);
    if(child != null)
      return child.getText();
    return null;
  }

  public static Enumeration getChildNodes(Node node, String name)
  {
    int count = node.getChildCount();
    Vector v = new Vector();
    for(int i = 0; i < count; i++)
      {
        Object child = node.getChild(i);
        // Children that are not Nodes, such as text, are skipped.
        if(child instanceof Node)
        {
          Node nchild = (Node) child;
          // The name is not split on '/', so only direct children can match.
          if(nchild.getName().equals(name))
            v.addElement(nchild);
        }
      }
    return v.elements();
  }

  // Resolves a '/'-separated path one segment at a time, starting at startpos
  private static Node getChildNode(Node node, String path, int startpos)
  {
    int count = node.getChildCount();
    int endpos;
    boolean last;
    String name;
    // For "a/b/c" from position 0, endpos is 1 and the name is "a". The recursion then starts at 2
    // to read "b", and at 4 to read "c", which is the last segment.
    endpos = path.indexOf('/', startpos);
    if(endpos == -1)
    {

      last = true;
      name = path.substring(startpos);
    }
    else
    {
      last = false;
      name = path.substring(startpos, endpos);
    }
    for(int i = 0; i < count; i++)
      {
        Object child = node.getChild(i);
        if(child instanceof Node)
        {
          Node nchild = (Node) child;
          // Only the first sibling whose name matches is followed. If the rest of the path is not
          // found below it, the method returns null without trying later siblings.
          if(nchild.getName().equals(name))
          {
            if(last)
              return nchild;
            else
              return getChildNode(nchild, path, endpos + 1);
          }
        }
      }
    return null;
  }

}
