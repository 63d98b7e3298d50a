/*
 * A contact folder node that builds a localized slash-separated path by walking up through its
 * ContactFolder ancestors. Its rights come from an explicit setting, else its share link, else its
 * linked parent. Its share state also chooses the icon. getSharing creates the ShareRecord on
 * first use, so callers never receive null.
 */
package com.welrelor.freedom.model;

import com.welrelor.freedom.bootstrap.Messages;

/**
 * A contact folder node in the tree.
 */
public class ContactFolder extends TreeNode implements Shareable {

  public static final char OPEN_BRACKET = '[';
  public static final char CLOSE_BRACKET = ']';
  public static final String ALL_SCOPE = "ALL";

  /**
   * Ordered read, write, create, delete. getRights returns this same array, and rightName maps
   * each of its values.
   */
  private static int[] PERMISSION_BITS = {1, 2, 8, 4};

  public static final int PERM_CREATE = 8;
  public static final int PERM_DELETE = 4;
  public static final int PERM_WRITE = 2;
  public static final int PERM_READ = 1;

  private ShareRecord sharing;

  private int permissions;
  private boolean permissionsSet;

  /**
   * The lookup key used when resolving folder names.
   */
  public static final String CONTACTS_FOLDER_ID = "contactsfolder";
  /**
   * The default name
   */
  public static final String CONTACTS_NAME = "Contacts";

  /**
   * The fully qualified path name.
   */
  public String getFolderPath(String language) {

    return buildFolderPath(language, true);
  }

  /**
   * Only the folder first asked passes alone as true. Ancestors pass false and return "" at the
   * top, so no root label gets into a nested path. Example: for parent-not-folder > A > B, B
   * yields resolveName(A) + "/" + resolveName(B).
   */
  private String buildFolderPath(String language, boolean alone) {

    // top case.
    TreeNode node = getParentNode();

    if (node == null) {
      return alone
              ? Messages.lookupOrDefault(language, ContactFolder.CONTACTS_FOLDER_ID, ContactFolder.ALL_SCOPE)
              : "";
    }

    // host root case.
    if (!(node instanceof ContactFolder)) {
      return alone
              ? Messages.lookupOrDefault(language, ContactFolder.CONTACTS_FOLDER_ID, ContactFolder.ALL_SCOPE)
              : "";
    }

    ContactFolder folder = (ContactFolder) node;
    String path = folder.buildFolderPath(language, false);

    // Adds the slash only after a non-empty prefix, so a top-level folder's path never starts with
    // '/'.
    if (path.length() > 0) {
      path = String.valueOf(path).concat(String.valueOf('/'));
    }

    return String.valueOf(path).concat(String.valueOf(resolveName(language)));
  }

  public int[] getRights() {
    return PERMISSION_BITS;
  }

  public boolean isOwned() {
    // Owned means the folder is neither linked in from another share nor the base folder.
    return !getSharing().hasLink() && !isBase();
  }

  /**
   * Base means the parent that getParentNode returns is a TextNode. It checks the linked parent
   * first.
   */
  public boolean isBase() {
    TreeNode node = getParentNode();

    if (node != null) {
      return node instanceof TextNode;
    }

    return false;
  }

  public String rightName(int right) {
    switch (right) {
      case PERM_CREATE:
        return "create";
      case PERM_DELETE:
        return "delete";
      case PERM_WRITE:
        return "write";
      case PERM_READ:
        return "read";
      default:
        // Any value besides the four PERM_ constants lands here. Every entry in PERMISSION_BITS
        // has a case above.
        throw new Error("unknown");
    }
  }

  public ShareRecord getSharing() {

    if (sharing == null) {
      sharing = new ShareRecord();
    }

    return sharing;
  }

  public String resolveName(String language) {
    return Messages.lookupOrDefault(language, CONTACTS_FOLDER_ID, getName2());
  }

  public boolean canDelete() {
    return (getEffectivePermissions() & PERM_DELETE) != 0;
  }

  public boolean canWrite() {
    return (getEffectivePermissions() & PERM_WRITE) != 0;
  }

  public boolean canCreate() {
    return (getEffectivePermissions() & PERM_CREATE) != 0;
  }

  public void setPermissions(int p) {
    permissions = p;
    permissionsSet = true;
  }

  /**
   * The order of precedence is: an explicit setPermissions value, then a linked share's count used
   * as the bit mask, then the linked parent's rights found by recursion, and finally 0xF, which
   * sets all four bits (1+2+4+8). A logical parent set through setParent is ignored here. Example:
   * if the parent was set to 3, the child can write but cannot delete or create.
   */
  private int getEffectivePermissions() {

    if (permissionsSet) {
      return permissions;
    }

    ShareRecord sharing = getSharing();

    if (sharing.hasLink()) {
      return sharing.count;
    }

    TreeNode node = getLinkedParent();

    if (node != null) {
      if (node instanceof ContactFolder) {
        return ((ContactFolder) node).getEffectivePermissions();
      } else {
        return 0xF;
      }
    }

    return 0xF;
  }

  public boolean isContainer() {
    return true;
  }

  /**
   * A folder that has shares shows the share icon even when it is also linked.
   */
  public String getIconPath() {
    return getSharing().hasShares()
            ? "ic/contact_folder_share.gif"
            : getSharing().hasLink()
            ? "ic/contact_folder_link.gif"
            : "ic/contact_folder.gif";
  }

  public ContactFolder(String s) {
    super(s);
  }
}
