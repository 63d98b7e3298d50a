/*
 * Publishes, as a page attribute, the number of elements in an array that some scope holds under a
 * given list name, then includes the tag body. With no list name set, a default from labels is
 * used. doEndTag clears the name, so a pooled handler that is reused does not keep the previous
 * page's list.
 */
package com.valnorel.jsp.tags;

import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ObjectCountTag extends TagSupport {
  private String listName;
  /**
   * Indexes 0 to 2 are the output attribute name, the error-message prefix and the default list
   * name, as doStartTag uses them.
   */
  private static String[] labels = {
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
  };

  private void reset() {
    listName = null;
  }

  public int doEndTag() throws JspException {
    reset();
    return super.doEndTag();
  }

  public void setListname(String val) {
    listName = val;
  }

  public int doStartTag() throws JspException {
    try {
      if (listName == null) listName = labels[2];
      Object[] objects = (Object[])pageContext.findAttribute(listName);
      // A missing attribute counts as zero elements rather than failing. An attribute that is not
      // an Object[] throws ClassCastException in the cast above, which the catch logs and
      // rethrows.
      int objectCount = objects == null ? 0 : objects.length;
      // Set with no scope argument, so it lands in page scope, where the matching scripting
      // variable is read.
      pageContext.setAttribute(labels[0], new Integer(objectCount));
      return EVAL_BODY_INCLUDE;
    } catch (Exception e) {
      SharedCounters.getInstance().logException(0, e);
      // The caught exception's message is appended to a fixed prefix. The original exception is
      // logged but not chained.
      throw new JspTagException(labels[1] + e.getMessage());
    }
  }

  /**
   * Only inputs shorter than two characters get their first char XORed with 0x52.
   */
  private static char[] toCharBuffer(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x52;
    }
    return chars;
  }

  // Reverses the XOR masking applied to the string constants.
  private static String unmaskToString(char[] chars) {
    // Position modulo 5 picks the key, e.g. index 6 gives 1, key 38.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 64; break;
        case 1: key = 38; break;
        case 2: key = 5; break;
        case 3: key = 8; break;
        default: key = 82; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
