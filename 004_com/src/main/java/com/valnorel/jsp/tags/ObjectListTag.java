/*
 * Loops the tag body once per element of an array found by attribute name, optionally sorted
 * first. doStartTag and each doAfterBody call outItem, which publishes the current element and a
 * running counter, folder/item flags and a last-element flag as page attributes, then advances
 * index. Between passes doAfterBody copies the buffered body to the enclosing writer, empties it
 * and clears the BpathGetter cache. doEndTag removes the element attributes and resets the fields
 * for handler reuse.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.SharedCounters;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ObjectListTag extends BodyTagSupport {
  private Object[] objects;
  /**
   * Position of the next element outItem will look at; it advances even when an element is not
   * published.
   */
  private int index;
  /**
   * Counts only the elements actually published, so with folders hidden the values stay
   * consecutive over items.
   */
  private int counter;
  private boolean listFolders = true;
  private boolean listItems = true;
  private String listName;
  private boolean publishFolder;
  private boolean sort;
  private static String[] labels = {
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
  };

  private void reset() {
    objects = null;
    index = 0;
    counter = 0;
    listFolders = true;
    listItems = true;
    listName = null;
    publishFolder = false;
  }

  public void setType(String val) {
    // A value equal to labels[6] turns folder output off and one equal to labels[7] turns item
    // output off; any other value leaves both on.
    if (val.equals(labels[6])) {
      listFolders = false;
      if (ThemeResTag.resourceFlag==0) return;
    }
    if (val.equals(labels[7])) listItems = false;
  }

  public void setSort(boolean val) {
    sort = val;
  }

  public void setListname(String val) {
    listName = val;
  }

  public void setOutputfolder(boolean val) {
    publishFolder = val;
  }

  public int doStartTag() throws JspException {
    try {
      if (listName == null) listName = labels[9];
      objects = (Object[])pageContext.findAttribute(listName);
      // Sorting needs mutually comparable elements. A null array or incomparable elements throw,
      // and the catch below logs the error and rethrows it.
      if (sort) Arrays.sort(objects);
      return outItem();
    } catch (Throwable e) {
      SharedCounters.getInstance().logException(0, e);
      throw new JspTagException(labels[8] + e.getMessage());
    }
  }

  private int outItem() {
    // Returning SKIP_BODY here is what ends the iteration, both on the first call and after the
    // last element.
    if (objects == null || index >= objects.length) return SKIP_BODY;
    boolean isFolder;
    Object o = objects[index];
    Datum item = null;
    // Elements that are not Datum are always handled as items, and item stays null for them, which
    // also disables parent output.
    if (o instanceof Datum) {
      isFolder = (item = (Datum)o).isFolder();
    } else {
      isFolder = false;
    }
    if (isFolder) {
      // A hidden folder still returns EVAL_BODY_BUFFERED, so the body runs for that step with only
      // the last flag updated.
      if (!listFolders) {
        index++;
        pageContext.setAttribute(labels[4], Boolean.valueOf(index>=objects.length));
        return EVAL_BODY_BUFFERED;
      }
      pageContext.setAttribute(labels[3], new Integer(counter++));
      pageContext.setAttribute(labels[1], o, PageContext.PAGE_SCOPE);
      pageContext.setAttribute(labels[5], Boolean.TRUE, PageContext.PAGE_SCOPE);
      pageContext.setAttribute(labels[2], Boolean.FALSE, PageContext.PAGE_SCOPE);
      // With the flag at zero a folder is published only as a folder. Otherwise control falls
      // through, and the item block below also publishes it, overwriting the counter and both
      // flags.
      if (ThemeResTag.resourceFlag==0) {index++;
        pageContext.setAttribute(labels[4], Boolean.valueOf(index>=objects.length));
        return EVAL_BODY_BUFFERED;
      }
    }
    if (listItems) {
      // Example: with both kinds listed and the flag at zero, a folder followed by an item gets
      // counter values 0 and 1.
      pageContext.setAttribute(labels[3], new Integer(counter++));
      pageContext.setAttribute(labels[0], o, PageContext.PAGE_SCOPE);
      pageContext.setAttribute(labels[5], Boolean.FALSE, PageContext.PAGE_SCOPE);
      pageContext.setAttribute(labels[2], Boolean.TRUE, PageContext.PAGE_SCOPE);
      // Only for Datum elements and only when setOutputfolder(true) was called does the folder
      // attribute hold the item's parent.
      if (publishFolder && item != null) {
        pageContext.setAttribute(labels[1], ((Datum)item).getAParent(), PageContext.PAGE_SCOPE);
      }
    }
    index++;
    // For three elements, after the third, index becomes 3, so the last flag is TRUE on that pass
    // only.
    pageContext.setAttribute(labels[4], Boolean.valueOf(index>=objects.length));
    return EVAL_BODY_BUFFERED;
  }

  public int doAfterBody() throws JspTagException {
    try {
      BodyContent body = getBodyContent();
      try {
        // An IOException here is wrapped, then caught again by the outer handler, logged and
        // wrapped a second time with the same prefix.
        body.writeOut(getPreviousOut());
      } catch (IOException e) {
        throw new JspTagException(labels[8] + e.getMessage());
      }
      body.clearBody();
      // The cache is cleared before the next element is published.
      BpathGetter.clearCache(pageContext);
      return outItem();
    } catch (Throwable e) {
      SharedCounters.getInstance().logException(0, e);
      throw new JspTagException(labels[8] + e.getMessage());
    }
  }

  public int doEndTag() throws JspException {
    // Only the two element attributes are removed explicitly; the counter and flag attributes set
    // without a scope argument also live in page scope.
    pageContext.removeAttribute(labels[1], PageContext.PAGE_SCOPE);
    pageContext.removeAttribute(labels[0], PageContext.PAGE_SCOPE);
    reset();
    return super.doEndTag();
  }

  private static char[] toCharBuffer(String s) {
    char[] chars = s.toCharArray();
    // XORs the first char with 0x32 only when fewer than two characters come in.
    if (chars.length < 2) {
      chars[0] ^= 0x32;
    }
    return chars;
  }

  // Reverses the XOR masking applied to the string constants.
  private static String unmaskToString(char[] chars) {
    // The key depends on the position modulo 5, e.g. index 4 takes the default branch, key 50.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 39; break;
        case 1: key = 53; break;
        case 2: key = 50; break;
        case 3: key = 90; break;
        default: key = 50; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
