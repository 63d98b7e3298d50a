/*
 * Loops over every time zone id the JVM reports, evaluating the body once per zone. outItem
 * publishes the current id and its display name as page attributes and advances index. doAfterBody
 * copies the buffered body to the enclosing writer, clears it and asks outItem for the next zone,
 * stopping with SKIP_BODY when the ids run out. doEndTag drops the id array and resets index for
 * reuse.
 */
package com.welrelor.util.jsp.tags;

import java.io.IOException;
import java.util.TimeZone;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class TimeZoneListTag extends BodyTagSupport {

  String[] ids;
  int index;

  /**
   * Index 1 names the id attribute and index 0 the display-name attribute, both set by outItem;
   * index 2 is the error message prefix.
   */
  private static String[] attrNames = new String[] {xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars(""))};

  private void reset() {
    ids = null;
    index = 0;
  }

  /**
   * Subclasses are encouraged to override this method to
   * reset member variables to their default state; however,
   * Subclasses must call <code>super.doEndTag()</code> to
   * support tag reuse.
   */
  public int doEndTag() throws JspException {
    reset();
    return super.doEndTag();
  }

  public int doStartTag() throws JspException {
    try {
      // initialize!
      ids = TimeZone.getAvailableIDs();
      return outItem();
    } catch (Exception e) {
      e.printStackTrace();
      throw new JspTagException(attrNames[2] + e.getMessage());
    }
  }

  private int outItem() {
    // With an empty id list the first call already returns SKIP_BODY, so the body never runs.
    if (index<ids.length) {
      String id = ids[index];
      // output time zone id!
      pageContext.setAttribute(attrNames[1],id);
      // output time zone name!
      TimeZone zone = TimeZone.getTimeZone(id);
      // getDisplayName without arguments uses the JVM default locale, not one taken from the
      // request or session.
      pageContext.setAttribute(attrNames[0],zone.getDisplayName());
      index++;
      return BodyTag.EVAL_BODY_BUFFERED;
    }
    return Tag.SKIP_BODY;
  }

  public int doAfterBody() throws JspTagException {
    /*
     * process the body and continue!
     */
    BodyContent tempBody = getBodyContent();
    try {
      JspWriter writer = getPreviousOut();
      tempBody.writeOut(writer);
    } catch (IOException io) {
      throw new JspTagException(attrNames[2] + io.getMessage());
    }
    // Clearing the buffer stops each pass from writing out the text of earlier iterations again.
    tempBody.clearBody();
    return outItem();
  }

  private static char[] toXorChars(String s) {
     char[] c = s.toCharArray();
     if( c.length < 2 ) {
        int key = 124;
        c[0] = (char)(c[0] ^ key);
     }
     return c;
  }
      
  private static String xorDecode(char[] enc) {
     int len = enc.length;
     for( int i=0; i<len; i++ ) {
        int key=124;
        switch( i % 5 ) {
           case 0: key = 122; break;
           case 1: key = 95; break;
           case 2: key = 19; break;
           case 3: key = 103; break;
        }
        enc[i] = (char)(enc[i] ^ key);
     }
     return new String(enc).intern();
  }
  
}
