/*
 * Attachment for a contact that is shown with the non-desk icon. sourceLabel is set only by the
 * FileItem constructor, from the item's name, and stays null otherwise.
 */
package com.welrelor.freedom.model;

public class NonDeskContact extends Attachment2 {
  private String sourceLabel;

  public String getSourceLabel() {
    return sourceLabel;
  }

  public String getIcon() {
    return "ic/contact_non_desk_now.gif";
  }

  public NonDeskContact(long nonDataId, String label, String source) {
    super(nonDataId, label, source);
  }

  public NonDeskContact(Contact source) {
    super(source);
  }

  public NonDeskContact(FileItem src) {
    super(src);
    sourceLabel = src.getName2();
  }
}
