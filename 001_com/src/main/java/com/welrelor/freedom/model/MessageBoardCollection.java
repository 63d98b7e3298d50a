package com.welrelor.freedom.model;

import java.util.Enumeration;

public class MessageBoardCollection extends TreeNode implements Shareable {
  private ShareRecord permissions;

  /**
   * getRights returns this shared array itself, so callers must not modify it.
   */
  private static int[] PERMISSION_BITS = {1, 2, 4};

  public static final int PERM_DELETE = 4;
  public static final int PERM_POST = 2;
  public static final int PERM_READ = 1;
  public static final String TYPE_NAME = "MBoards";
  public static final String BOARD_TYPE = "messageboard";

  public int[] getRights() {
    return PERMISSION_BITS;
  }

  /**
   * Accepts only the three PERM_ bits. Any other value throws Error.
   */
  public String rightName(int bit) {
    switch (bit) {
      case PERM_READ :
        return "read";
      case PERM_POST :
        return "post";
      case PERM_DELETE :
        return "delete";
    }
    throw new Error("unknown");
  }

  public ShareRecord getSharing() {
    if (permissions == null)
      permissions = new ShareRecord();
    return permissions;
  }

  /**
   * Clears the children and marks the collection unloaded, so counts fall back to count and
   * storedCount.
   */
  public void resetState() {
    removeAllChildren();
    loaded = false;
    expanded = false;
  }

  /**
   * Rights come from the share record, which is created empty on first access.
   */
  public boolean canDelete() {
    return (getSharing().count & PERM_DELETE) != 0;
  }

  public boolean canPost() {
    return (getSharing().count & PERM_POST) != 0;
  }

  public String getIconPath() {
    if (isShared())
      return "ic/message_share.gif";
    if (isLinked())
      return "ic/message_link.gif";
    return "ic/message_board.gif";
  }

  public String resolveName(String language) {
    return com.welrelor.freedom.bootstrap.Messages.lookupOrDefault(language, "messageboard", getName2());
  }

  /**
   * When loaded, counts unread MessageBoard children. Otherwise returns the value given to
   * setCount.
   */
  public int getUnreadCount() {
    if (loaded) {
      int unread = 0;
      for (Enumeration en = children(); en.hasMoreElements(); ) {
        Object o = en.nextElement();
        if (o instanceof MessageBoard)
          if (!((MessageBoard) o).unread)
            unread++;
      }
      return unread;
    }
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setStoredCount(int countTotal) {
    this.storedCount = countTotal;
  }

  public boolean isLinked() {
    return getSharing().hasLink();
  }

  public boolean isShared() {
    return getSharing().hasShares();
  }

  public boolean isContainer() {
    return true;
  }

  /**
   * Adding any child marks the collection loaded, so counts switch to the child list.
   */
  public boolean addChild(TreeNode child) {
    loaded = true;
    return super.addChild(child);
  }

  public int getMessageCount() {
    if (!loaded)
      return storedCount;

    return childCount();
  }

  public MessageBoardCollection(String name) {
    super(name);
  }

  public boolean expanded = false;
  private boolean loaded;
  private int count;
  private int storedCount;
}
