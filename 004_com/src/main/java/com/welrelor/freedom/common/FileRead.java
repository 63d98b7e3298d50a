/*
 * Serializable holder for a chunk of file bytes, together with the file's last-modified time,
 * total length and an available count.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class FileRead implements Serializable
{
  public byte[] data;
  public long lastModified;
  public long totalLen;
  public long available;
}
