/*
 * Community node that carries descriptive fields, timestamps and a member count. The count is kept
 * by hand: addMember raises it, removeChild lowers it only when the parent class reports a
 * removal, and removeAllChildren sets it to zero. The full constructor seeds the count from its
 * count argument rather than from the children. It also uses the board id as the node id.
 */
package com.welrelor.freedom.model;

public class CommunityFolder extends TreeNode {
  public static final String COMMUNITY_TYPE = "community";
  public boolean hidden;
  String description;
  String url;
  private int memberCount;
  public boolean pending = false;
  /**
   * Stays -1 unless a joined time is passed to the full constructor or to setJoined.
   */
  long joined = -1;
  long created;
  long expires;
  long updated;
  long boardId;
  public static final String SERVICE_NAME = "CommunityManagerService";
  public boolean closed = false;

  public String resolveName(String key) {
    // Passes the key, the fixed string "community" and the node name to Messages.lookupOrDefault.
    return com.welrelor.freedom.bootstrap.Messages.lookupOrDefault(key, "community", getName2());
  }

  public boolean isContainer() {
    return true;
  }

  public String getIconPath() {
    return "ic/community.gif";
  }

  public void setExpires(long value) {
    expires = value;
  }

  public void setJoined(long value) {
    joined = value;
  }

  public void setUrl(String value) {
    url = value;
  }

  public void setDescription(String value) {
    // An empty string is stored as null, so getDescription never returns "".
    if (value != null && value.length() < 1)
      description = null;
    else
      description = value;
  }

  /**
   * Returns the joined.
   * @return long
   */
  public long getJoined() {
    return joined;
  }

  /**
   * Returns the created.
   * @return long
   */
  public long getCreated() {
    return created;
  }

  /**
   * Returns the url.
   * @return String
   */
  public String getUrl() {
    return url;
  }

  /**
   * Returns the expires.
   * @return long
   */
  public long getExpires() {
    return expires;
  }

  /**
   * Returns the updated.
   * @return long
   */
  public long getUpdated() {
    return updated;
  }

  /**
   * Returns the description.
   * @return String
   */
  public String getDescription() {
    return description;
  }

  /**
   * Returns the name.
   * @return String
   */
  public String getLabel() {
    return getName2();
  }

  public int getMemberCount() {
    return memberCount;
  }

  public CommunityFolder(String name, String desc, String urlValue, long createdTime, long joinedTime,
    long boardId, long lastUpdate, int count, boolean hide, long expiryTime) {
    super(name);

    description = desc;
    url = urlValue;
    this.boardId = boardId;
    updated = lastUpdate;
    expires = expiryTime;
    created = createdTime;
    joined = joinedTime;
    memberCount = count;
    setNodeId(boardId);

    hidden = hide;
  }

  public CommunityFolder(String name) {
    super(name);
  }

  public void removeAllChildren() {
    super.removeAllChildren();

    memberCount = 0;
  }

  public boolean removeChild(TreeNode node) {
    boolean deleted = super.removeChild(node);

    if (deleted)
      memberCount -= 1;

    return deleted;
  }

  public void addMember(TreeNode child) {
    super.addChild(child);

    // Increments on every call; this is the only method that raises the count.
    memberCount += 1;
  }

  /**
   * Leaves every field at its default, including joined at -1 and memberCount at 0.
   */
  public CommunityFolder() {
    super("new");
  }

}
