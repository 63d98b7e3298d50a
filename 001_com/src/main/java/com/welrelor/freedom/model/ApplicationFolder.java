package com.welrelor.freedom.model;

/**
 * Container node shown with the application folder icon.
 */
public class ApplicationFolder extends TreeNode {
  public String getIconPath() {
    return "ic/application_folder.gif";
  }

  public boolean isContainer() {
    return true;
  }

  public ApplicationFolder(String name) {
    super(name);
  }

}
