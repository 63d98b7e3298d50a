/*
 * Tree node that groups FileAttachment items under a display label, a subtitle and a kind string.
 * The item Vector is created on first use, so addChild and getItems work even when no list was
 * given. addChild skips an item that is already present. setMode chooses between a fixed icon and
 * an icon path built from the node id.
 */
package com.welrelor.freedom.model;

import java.util.Enumeration;
import java.util.Vector;

public class ApplicationCollection extends TreeNode implements IconConstants {
  private static String[] EMPTY_NAMES = new String[0];
  private int mode = ICON_LEVEL_ONE;

  private Vector items;
  private String label;
  private String subtitle;
  private String kind;

  public static final String ASSOCIATION_TYPE = "AssociationMap";
  public static final String APPLICATIONS_TYPE = "Applications";
  public static final String DEFAULT_TYPE = "Wombat";

  /**
   * Only ICON_LEVEL_ONE gives the fixed icon. Any other mode builds a per-node path: for example,
   * node id 7 gives "!!/ServerIcons//W_7/main.gif".
   */
  public String getIconPath() {
    if (mode == ICON_LEVEL_ONE)
      return "ic/application.gif";

    return "!!" + ICON_ROOT + "W_" + getNodeId() + "/main.gif";
  }

  public void setMode(int value) {
    mode = value;
  }

  /**
   * FileAttachment declares no equals, so Vector.contains treats only the same instance as a
   * duplicate.
   */
  public void addChild(FileAttachment item) {
    initItems();
    if (!items.contains(item))
      items.addElement(item);
  }

  private void initItems() {
    if (items == null)
      items = new Vector();
  }

  public void setItems(Vector itemList) {
    this.items = itemList;
  }

  public Enumeration getItems() {
    initItems();
    return items.elements();
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getKind() {
    return kind;
  }

  /**
   * Ignores the key and always returns the default name passed to the constructor.
   */
  public String resolveName(String key) {
    return label;
  }

  public ApplicationCollection(String resourceKey, String defaultName, String type, String mod, FileAttachment[] itemList) {
    this(resourceKey, defaultName, type);

    subtitle = mod;
    if (itemList != null) {
      for (int i = 0; i < itemList.length; i++) {
        this.addChild(itemList[i]);
      }
    }
  }

  public ApplicationCollection(String resourceKey, String defaultName, String type) {
    super(resourceKey);

    kind = type;
    label = defaultName;
  }
}
