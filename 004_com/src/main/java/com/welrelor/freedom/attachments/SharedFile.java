/*
 * Stores a share record for a single file. It reuses SharedItem's columns, ACL slots and access
 * checks, adding only its own table name, table metadata and type code 1. Its delete test is
 * widened so that a record with no folder (folder id 0) also reports that it must be deleted.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.common.ShareData;

import java.io.Serializable;

public class SharedFile extends SharedItem implements Serializable
{
  /**
   * The folder id and the owning account both come from the given datum, through
   * SharedItem(ShareableDatum, ShareData, String).
   */
  SharedFile(ShareableDatum forFolder, ShareData data, String fileName) throws Exception
  {
    super(forFolder, data, fileName);
  }

  /*package*/ SharedFile()
  {
  }

  public final static String TYPE_NAME = decode(toXorChars(
    ""));

  private final static TableMetadata tableMetadata = new TableMetadata();

  public String getTableName()
  {
    return TYPE_NAME;
  }

  /**
   * The value 1 is the same number as SharedFolder.KIND_SHORTCUT, while SharedFolder itself
   * reports KIND_BOOKMARK.
   */
  protected int getTypeCode()
  {
    return 1;
  }

  protected TableMetadata createPlan()
  {
    return tableMetadata;
  }

  /**
   * This is true when the base test says so, or when no folder is set. For example, a share built
   * through SharedItem(user, data, name) has a folder id of 0 until setFolder or setFolderId
   * changes it.
   */
  protected boolean requiresDelete() throws Exception
  {
    return super.requiresDelete() || getFolderId() == 0;
  }
  private static char[] toXorChars(String s)  {         char[] chars = s.toCharArray();
if(chars.length < 2) chars[0] ^= 0x1b;         return chars;     }    static private String decode(char[] r)  {          char[] _r=r;          int len = _r.length;        char c = 0;        for(int i=0;i<len;i++)        {          switch(i%5)          {            case 0: c= 0x7E; break;            case 1: c= 0x5B; break;            case 2: c= 0x7A; break;            case 3: c= 0x31; break;            case 4: c= 0x1B; break;          }          _r[i] = (char) (_r[i] ^ c);        }        return new String(_r).intern();}
}
