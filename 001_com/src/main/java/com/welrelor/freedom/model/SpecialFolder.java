/*
 * Tree node that only marks itself as a container and keeps the parent's other behaviour.
 */
package com.welrelor.freedom.model;

public class SpecialFolder extends TreeNode {
  public boolean isContainer() {
    return true;
  }

  public SpecialFolder(String name) {
    super(name);
  }
}
