/*
 * Attachment that records a path, size and modification time, built from explicit values or from a
 * FileItem; isLocal checks the path against two fixed prefixes.
 */
package com.welrelor.freedom.model;

/**
 * An attachment stored under a path.
 */
public class LocalAttachment extends Attachment2
{
  public String label2;
  
  public boolean isLocal()
  {
    return path.startsWith("/Temp//") || path.startsWith("/Local//");
  }
  
  public String path;
  public long size;
  public long modified;
    
  public LocalAttachment(long id, String name, String path, long size)
  {
    super(id, name, name);
    this.path = path;
    this.size = size;
  }
  
  public LocalAttachment(FileItem f)
  {
    super(f);
    path = f.resolvePath();
    size = f.size2;
    modified = f.getLastModified();
  }
}
