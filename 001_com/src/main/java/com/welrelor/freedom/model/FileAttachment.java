/*
 * Serializable value object for one file, holding a name, a MIME type, optional content bytes, a
 * hidden flag and an integer rank.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

public class FileAttachment implements IconConstants, Serializable {
  private String name;
  private String mimeType;
  private byte[] content;


  private boolean hidden;
  private int rank = 0;

  public byte[] getContent() {
    // Returns the stored array itself, so callers share it.
    return content;
  }

  public void setRank(int rank) {
    this.rank = rank;
  }

  public boolean isHidden() {
    return hidden;
  }

  public int getRank() {
    return rank;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getName() {
    return name;
  }

  /**
   * Builds an attachment with no content and stores the rights value as its rank.
   */
  public FileAttachment(String fileName, String type, int rights, boolean hidden) {
    this(fileName, type, null, hidden);
    rank = rights;
  }

  public FileAttachment(String fileName, String type, byte[] cont, boolean hide) {
    name = fileName;
    mimeType = type;
    content = cont;
    hidden = hide;
  }
}
