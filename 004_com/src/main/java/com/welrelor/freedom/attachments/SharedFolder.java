/*
 * Stores a share that holds a URL and a title next to the common SharedItem columns. It fills the
 * base class's three extra-column hooks so that url and then title are written, read and logged
 * between the location column and the ACL columns. The public constructor always uses DEFAULT_NAME
 * as the name and leaves the folder id at 0. getUrlChecked runs the slot check before it returns
 * the URL.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.user.UserAccount;

public class SharedFolder extends SharedItem
{
  private String url;
  private String title;

  public static final int KIND_SHORTCUT = 1;
  public static final int KIND_BOOKMARK = 2;
  /** the name given to every share of this kind */
  public static final String DEFAULT_NAME = decode(toXorChars(
    ""));

  /**
   * The order here (url, then title) must match readExtraValues and logExtraFields. Otherwise the
   * columns after them, including every ACL slot, would be read into the wrong fields.
   */
  protected void bindExtraValues(ParamSetter setter) throws Exception
  {
    setter.setString(url);
    setter.setString(title);
  }

  protected void readExtraValues(RowReader rowReader) throws Exception
  {
    url = rowReader.readString();
    title = rowReader.readString();
  }

  protected void logExtraFields(MessageSink sink)
  {
    sink.log(labels[0]);
    sink.log(labels[1]);
  }

  public String getUrl()
  {
    ensureLoaded();
    return url;
  }
  public String getTitle()
  {
    ensureLoaded();
    return title;
  }
  public void setUrl(String url)
  {
    this.url = url;
    markDirty();
  }
  private void setTitle(String title)
  {
    this.title = title;
    markDirty();
  }

  /**
   * The value 2 sets this kind apart from SharedFile, which reports 1.
   */
  protected int getTypeCode()
  {
    return KIND_BOOKMARK;
  }

  SharedFolder()
  {
  }

  /**
   * The base constructor also copies the location, properties and all ACL slots from data and
   * marks the fetched account as modified.
   */
  public SharedFolder(UserAccount user, ShareData data, String url, String title) throws Exception
  {
    super(user, data, DEFAULT_NAME);
    setUrl(url);
    setTitle(title);
  }

  /**
   * Slot 1 passes if any slot allows the user, while any other slot is checked on its own. A
   * denial throws FreedomException2 with code 2, so no URL is returned.
   */
  public String getUrlChecked(UserAccount user, String password, int slot) throws Exception
  {
    checkAccessAt(user, password, slot);
    return url;
  }

  public final static String TYPE_NAME = decode(toXorChars(
    ""));
  private static String[] labels =
  {
    decode(toXorChars("")),
    decode(toXorChars("")),
  };
  private final static TableMetadata tableMetadata = new TableMetadata();
  public String getTableName()
  {
    return TYPE_NAME;
  }  private static char[] toXorChars(String s)  {         char[] chars = s.toCharArray();
if(chars.length < 2) chars[0] ^= 0x76;         return chars;     }    static private String decode(char[] r)  {          char[] _r=r;          int len = _r.length;        char c = 0;        for(int i=0;i<len;i++)        {          switch(i%5)          {            case 0: c= 0x29; break;            case 1: c= 0x28; break;            case 2: c= 0x69; break;            case 3: c= 0x50; break;            case 4: c= 0x76; break;          }          _r[i] = (char) (_r[i] ^ c);        }        return new String(_r).intern();}
  protected TableMetadata createPlan()
  {
    return tableMetadata;
  }
}
