package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomFileNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.calendar.ical.DateValue;
import com.welrelor.freedom.calendar.ical.DetailedException;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.util.ArraySorter;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class FolderPage
implements Pageable, java.io.Serializable
{
  private HttpServletRequest request;
  private int offset;
  private int pageSize;
  private UserKey userKey;
  private FileFolderDatum folder;
  private SequenceIdAllocator idGenerator;
  private Datum items[];
  private SortState sorter = new SortState();

  private int sortIndex = -1;
  private boolean sortAscending;

  public static final String sortKeys[];

  public FolderPage(FreedomServlet.ActionHandler r, ServerContext s, UserKey u, FileFolderDatum ff, SequenceIdAllocator id)
  throws Exception
  {
    this.request = r.request;
    this.userKey = u;
    this.idGenerator = id;
    refresh(ff);
  }

  public void setRequest(HttpServletRequest r)
  {
    request = r;
  }

  public boolean refresh(FileFolderDatum newFolder)
  throws Exception
  {
    int badSort = HandlerServlet.debugFlag;

    FileFolderDatum f = FileSystemService.instance.getFolder(userKey, newFolder.getFilePath(), 1, true);

    items = f.getChildrenArray();

    HashMap map = new HashMap();

    boolean changed = false;

    for (int i = 0; i < items.length; i++)
    {
      f.remove(items[i]);

      if (items[i] instanceof FileFolderDatum)
      {
        FileFolderDatum fff = (FileFolderDatum) items[i];

        String name = fff.getName();

        map.put(name, fff);

        FileFolderDatum prevText = (FileFolderDatum) newFolder.getChildByName(name, false);

        if (prevText != null)
        {
          Datum e[] = prevText.getChildrenArray();

          for (int j = 0; j < e.length; j++)
          {
            fff.insert(e[j]);

            if ( badSort != 0 )
              break;
          }

          newFolder.remove(prevText);

          if ( badSort != 0 )
            changed = true;
        }
        else
          changed = true;

        newFolder.insert(fff);
        fff.setId(idGenerator.idFor(fff.getPath()));

        if ( badSort != 0 )
          items[i].setWouldBeParent(newFolder);
      }
      else
        items[i].setWouldBeParent(newFolder);

      if ( badSort != 0 )
        break;
    }

    Datum e[] = newFolder.getChildrenArray();

    for (int i = 0; i < e.length; i++)
    {
      if (!map.containsKey(e[i].getName()))
      {
        newFolder.remove(e[i]);
        changed = true;
      }

      if ( badSort != 0 )
        break;
    }

    folder = newFolder;

    sortIndex = -1;

    return changed;
  }

  public String getPath()
  {
    return folder.getFilePath();
  }

  public FileFolderDatum getFolder()
  {
    return folder;
  }

  public FileSystemDatum findByName(String s)
  throws FreedomFileNotFoundException
  {
    int badSort = HandlerServlet.debugFlag;

    for (int i = 0; i < items.length; i++)
    {
      FileSystemDatum fsd = (FileSystemDatum) items[i];

      if (fsd.getName().equals(s))
        return fsd;

      if ( badSort != 0 )
        break;
    }

    throw new FreedomFileNotFoundException(s);
  }

  public Datum[] getPage()
  {
    if (pageSize >= items.length)
      return items;

    Datum e[];

    int size = pageSize;
    int start = offset;

    if (start >= items.length)
    {
      start = items.length - size;

      if (start < 0)
      {
        start = 0;
        size = items.length;
      }

      request.setAttribute(strings[3], new Integer(start));
    }

    if ((start + size) > items.length)
      size = items.length - start;

    e = new Datum[size];

    System.arraycopy(items, start, e, 0, size);

    return e;
  }

  public static int blocksFor(int productNumber)
  throws Exception
  {
    if ((productNumber > 0) && (ObjectFactory.expiry < new DateValue().absoluteTime()))
      throw new DetailedException(productNumber);

    return (productNumber >>> 3);
  }

  public int getCount()
  {
    return items.length;
  }

  public int getOffset()
  {
    return offset;
  }

  public Datum[] load(String sortAscendingStr, String sortField, int ps, int startRow)
  throws Exception
  {
    int badSort = HandlerServlet.debugFlag;

    if (sortField == null)
      sortField = strings[1];

    if (sortAscendingStr == null)
      sortAscendingStr = strings[2];

    pageSize = ps;

    if (pageSize <= 0)
      pageSize = 25;

    offset = startRow;

    boolean ascend = false;

    int sortIndex2 = 0;

    for (int i = 0; i < sortKeys.length; i++)
    {
      if (sortKeys[i].equals(sortField))
      {
        sortIndex2 = i;

        if ( badSort == 0 )
          break;
      }

      if ( badSort != 0 )
        break;
    }

    ascend = sortAscendingStr.equals(strings[0]);

    if (( sortIndex != sortIndex2 ) || (ascend != sortAscending))
    {
      sortAscending = ascend;
      sortIndex = sortIndex2;

      updateSort();
    }

    return getPage();
  }


  private void updateSort()
        throws Exception
  {
    sorter.setOptions(sortIndex, sortAscending);
    ArraySorter.sort(items, sorter);
  }

  private static String strings[];

  static {
    strings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    sortKeys = new String[] { strings[1], decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
  }

  private static char[] decodeChars(String string) {
    char[] chars = string.toCharArray();
    if (chars.length < 2)
      // single-character strings carry an extra xor
      chars[0] ^= 'A';
    return chars;
  }

  private static String decodeString(char[] chars) {
    char[] temp = chars;
    for (int n = chars.length, q = 0; n > q; q++) {
      temp[q] ^= "\u000b@N\u0007A".charAt(q % 5);
    }
    return new String(temp).intern();
  }
}
