/*
 * Message node with public fields for subject, body, sender and address, stamped with the creation
 * time when constructed. Its name is the node id as decimal text, and helper methods split the
 * address into its parts.
 */
package com.welrelor.freedom.model;

public class MessageBoard extends TreeNode implements AttachmentHolder {
  public static final String SERVICE_NAME = "MessageBoardService";
  /** True once the message has been read (callers set it from isRead). */
  public boolean unread;
  public String subject;
  public String body = "";
  public long created;
  private Attachment2[] attachments;
  public boolean pinned;
  public long sequence;
  public String sender = "";
  public String address = "";

  /**
   * Returns the text between the first '<' and the next '>'; for example, Ann <box> gives box.
   * Returns null if either bracket is missing.
   */
  public static String extractAddress(String value) {
    int start = value.indexOf('<', 0);
    if (start == -1)
      return null;

    int end = value.indexOf('>', start);
    if (end == -1)
      return null;

    return value.substring(start + 1, end);
  }

  public String resolveName(String key) {
    return sender;
  }

  public String getEmailAddress() {
    return extractAddress(address);
  }

  public String getFriendlyName() {
    // Looks for a quote from index 1 onward and returns the text from index 1 up to it, so a
    // quoted name Ann gives Ann. With no such quote, the whole address comes back, including for
    // an empty address.
    int start = address.indexOf('\"', 1);
    if (start == -1)
      return address;

    String friendly = address.substring(1, start);
    return friendly;
  }

  public String getName2() {
    return Long.toString(getNodeId());
  }

  public String getIconPath() {
    return "ic/message.gif";
  }

  public boolean hasAttachments() {
    return attachments != null &&
      attachments.length != 0;
  }

  public boolean isExpandable() {
    return false;
  }

  public MessageBoard() {
    super("new");

    created = System.currentTimeMillis();
  }

  public void setAttachments(Attachment2[] table) {
    attachments = table;
  }

  public Attachment2[] getAttachments() {
    return attachments;
  }
}
