/*
 * Repeats its body once for each row of the charset table from CharsetList, and exposes two
 * columns of the current row as page attributes before each pass. doStartTag loads the first row.
 * After each pass, doAfterBody copies the buffered body to the enclosing writer, clears it, clears
 * BpathGetter's cache and loads the next row, until the table runs out. The field index is the
 * cursor shared by these calls. doEndTag sets it back to zero, so a reused instance starts again
 * at the first row.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.contactimport.CharsetList;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MailEncodingListTag extends BodyTagSupport {
  /**
   * Index 0 begins error messages. Indices 1 and 2 are the attribute names that receive column 1
   * and column 0 of the current row.
   */
  private static String encodedStrings[] = new String[]{
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars(""))
  };

  /**
   * Position of the next row to expose; it is reset only in doEndTag.
   */
  int index;

  private void reset() {
    index = 0;
  }

  @Override
  public int doEndTag() throws JspException {
    // The cursor is cleared before the superclass end handling, so a later use of this instance
    // begins at row 0.
    reset();
    return super.doEndTag();
  }

  @Override
  public int doStartTag() throws JspException {
    try {
      out();
    } catch (Throwable e) {
      AbstractLogger.getInstance().logException(0, e);
      throw new JspTagException(encodedStrings[0] + e.getMessage());
    }
    return (EVAL_BODY_BUFFERED);
  }

  /**
   * Returns true when no row is left, and then sets nothing. Otherwise it stores both columns of
   * the current row and moves index on by one. With three rows, the calls leave index at 1, 2 and
   * 3, and the fourth call returns true. The table is fetched again on every call, so the cursor
   * relies on it keeping its order and length.
   */
  private boolean out() {
    String encodings[][] = CharsetList.getCharsets();
    if (index >= encodings.length) {
      return true;
    }

    pageContext.setAttribute(encodedStrings[1], encodings[index][1]);
    // The post-increment takes effect only after this row is read, so both attributes come from
    // the same row.
    pageContext.setAttribute(encodedStrings[2], encodings[index++][0]);
    return false;
  }

  @Override
  public int doAfterBody() throws JspTagException {
    BodyContent body = getBodyContent();

    try {
      // write the body of the tag out
      body.writeOut(getPreviousOut());
    } catch (Throwable e) {
      // A failure while copying the body out is logged and rethrown with the same message prefix
      // as in doStartTag.
      AbstractLogger.getInstance().logException(0, e);
      throw new JspTagException(encodedStrings[0] + e.getMessage());
    }

    // clear the body to avoid duplication in the output
    body.clearBody();

    // The cache is cleared after each pass and before the next row is loaded.
    BpathGetter.clearCache(pageContext);

    // SKIP_BODY ends the loop once out() finds no row. Otherwise the body runs again with the new
    // attributes.
    if (out()) return SKIP_BODY;

    return EVAL_BODY_AGAIN;
  }

  /**
   * Convert to a character array, xor first char with key
   */
  private static char[] toXorChars(String string){
    char inChars[] = string.toCharArray();
    // Only arrays shorter than two characters change: the first char is xored with 125.
    if(inChars.length < 2) {
      inChars[0] = (char) (inChars[0] ^ 125);
    }
    return inChars;
  }

  /**
   * Convert character array to string
   */
  private static String xorDecodeString(char[] str){
    int len = str.length;
    int xorVal = 0;

    // The key cycles every five positions: 77, 71, 79, 82, 125. Position 6 gives 6 % 5 = 1, so key
    // 71.
    for(int i = 0; i < len; i++) {
      switch(i%5) {
        case 0:
          xorVal = 77;
          break;
        case 1:
          xorVal = 71;
          break;
        case 2:
          xorVal = 79;
          break;
        case 3:
          xorVal = 82;
          break;
        default:
          xorVal = 125;
          break;
      }
      str[i] = (char) (str[i] ^ xorVal);
    }
    // Interned, so equal results share one instance.
    return(new String(str).intern());
  }

}
