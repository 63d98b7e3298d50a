/*
 * An action item that resolves a class name at construction, then creates a new instance per
 * createNode call through its no-argument constructor, cast to TreeNode.
 */
package com.welrelor.freedom.model;

import com.valnorel.a.csg3ReflImpl;

/**
 * A Factory that creates a new TreeNode impl.
 */
public class NodeFactory extends ActionItem {

  Class nodeClass;

  public TreeNode createNode() throws Exception {
    TreeNode node = (TreeNode) nodeClass.newInstance();
    return node;
  }

  public NodeFactory(String actionId, String className) throws ClassNotFoundException {
    super(actionId);
    nodeClass = csg3ReflImpl.forName(className);
  }
}
