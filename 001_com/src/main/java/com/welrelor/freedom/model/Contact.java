/*
 * Contact node whose data lives in a table of string attributes, plus an attachment array. Slot 0
 * of that array may hold a LocalAttachment made by setSource. The display name is joined from the
 * first, middle and last attributes and falls back to the node name. getSourcePath, hasSource and
 * getModified read slot 0 only when it is a LocalAttachment.
 */
package com.welrelor.freedom.model;

import java.util.Hashtable;

public class Contact extends TreeNode implements ContactFields, AttachmentHolder, FileNode2 {
  public static final String SERVICE_NAME = "ContactsService";
  public static final String CONTACTS_TYPE = "Contacts";
  private Attachment2[] cards;
  /**
   * When filled through setAttribute, the table holds only non-empty values; getAttribute turns a
   * missing key into "".
   */
  protected Hashtable attributes = new Hashtable();

  public boolean isRegistered() {
    return getAttribute("username").length() > 0;
  }

  /**
   * Null drops the whole array. Otherwise only slot 0 is replaced, so any other slots set through
   * setAttachments survive.
   */
  public void setSource(FileItem item) {
    if (item == null) {
      cards = null;
      return;
    }

    if (cards == null)
      cards = new Attachment2[1];

    cards[0] = new LocalAttachment(item);
  }

  public boolean hasSource() {
    return getSourcePath() != null;
  }

  /**
   * Null unless slot 0 holds a LocalAttachment.
   */
  public String getSourcePath() {
    if (cards != null && cards.length > 0 && cards[0] instanceof LocalAttachment) {
      LocalAttachment card = (LocalAttachment) cards[0];
      return card.path;
    }
    return null;
  }

  public long getModified() {
    if (cards != null && cards.length > 0 && cards[0] instanceof LocalAttachment) {
      LocalAttachment card = (LocalAttachment) cards[0];
      return card.modified;
    }
    // Returns zero when slot 0 is missing or is not a LocalAttachment.
    return 0;
  }

  public Hashtable getAttributes() {
    return attributes;
  }

  public String getAttribute(String key) {
    String value = (String) attributes.get(key);
    if (value == null)
      value = "";
    return value;
  }

  /**
   * Null or empty values are ignored, so this method cannot clear an existing attribute.
   */
  public void setAttribute(String key, String value) {
    if (value != null && value.length() > 0)
      attributes.put(key, value);
  }

  public boolean hasUsername() {
    return getAttribute("username").length() > 0;
  }

  public String getIconPath() {
    if (hasUsername())
      return "ic/contact_desk_now.gif";
    return "ic/contact_non_desk_now.gif";
  }

  public String getName2() {
    String name = getFullName();
    if (name.length() == 0)
      return super.getName2();
    return name;
  }

  /** The joined name as getName2 gives it, but empty (not the node name) when all parts are. */
  public String getFullName() {
    // Example: first "Ann", no middle and last "Lee" gives "Ann Lee" with a single space.
    StringBuffer buff = new StringBuffer();
    boolean addSpace = appendPart(buff, getAttribute("first"), false);
    addSpace = appendPart(buff, getAttribute("middle"), addSpace);
    addSpace = appendPart(buff, getAttribute("last"), addSpace);
    return buff.toString();
  }

  /** The joined name, under the name the mail callers use. */
  public String getDisplayName() {
    return getName2();
  }

  /**
   * Returns true once any part has been written, which tells the next call to add a separating
   * space.
   */
  private boolean appendPart(StringBuffer buff, String part, boolean addSpace) {
    if (part.length() > 0) {
      if (addSpace)
        buff.append(' ');
      buff.append(part);
      addSpace = true;
    }
    return addSpace;
  }

  public Contact() {
    super("(no name)");
  }

  public void setAttachments(Attachment2[] remoteCards) {
    this.cards = remoteCards;
  }

  public boolean isFile() {
    return true;
  }

  public Attachment2[] getAttachments() {
    return cards;
  }
}
