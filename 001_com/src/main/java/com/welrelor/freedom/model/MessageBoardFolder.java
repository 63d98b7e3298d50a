/*
 * Container node for message boards; both its localized name and its board lookups use the fixed
 * tag "messageboard".
 */
package com.welrelor.freedom.model;

public class MessageBoardFolder extends TreeNode {

  public String getIconPath() {
    return "ic/message_board.gif";
  }

  public TreeNode addBoard(String name, boolean recursive, String language) {
    // Returns the result of findByTransformedName with the fixed "messageboard" tag.
    return findByTransformedName(name, recursive, language, "messageboard");
  }

  public String resolveName(String language) {
    return com.welrelor.freedom.bootstrap.Messages.lookupOrDefault(language, "messageboard", getName2());
  }

  public boolean isContainer() {
    return true;
  }

  public MessageBoardFolder(String name) {
    super(name);
  }

}
