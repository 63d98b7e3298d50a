/*
 * Tag handler that tells the page whether an email account check has just run and, if so, exposes
 * the result count and any exception as page attributes for the body. The check is detected from a
 * request parameter, and results come from attributes set in some scope earlier.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagSupport;

public class EmailAccountCheckResultTag extends TagSupport
{
  private static String[] strings = {
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")), 
    decodeString(prepareChars("")) };
  
  public int doStartTag()
  {
    String action = this.pageContext.getRequest().getParameter(strings[1]);
    // Calling equals on the constants makes a missing parameter give false.
    boolean isAfterCheck = (strings[2].equals(action)) || (strings[10].equals(action));
    

    this.pageContext.setAttribute(strings[9], new Boolean(isAfterCheck));
    
    if (isAfterCheck) {
      Integer results = (Integer)this.pageContext.findAttribute(strings[7]);
      // A positive count sets the flag: 3 gives TRUE, 0 gives FALSE; a missing count throws
      // NullPointerException.
      this.pageContext.setAttribute(strings[4], new Boolean(results.intValue() > 0));
      this.pageContext.setAttribute(strings[8], results);
      
      Boolean hasException = (Boolean)this.pageContext.findAttribute(strings[6]);
      this.pageContext.setAttribute(strings[5], hasException);
      // The exception attribute is copied only when the flag is TRUE.
      if (hasException.booleanValue()) {
        this.pageContext.setAttribute(strings[3], this.pageContext.findAttribute(strings[0]));
      }
    }
    return 1;
  }
  
  private static char[] prepareChars(String value) {
    char[] c = value.toCharArray();
    if (c.length < 2) {
      c[0] ^= 0x4E;
    }
    return c;
  }
  
  // XOR-decodes an encoded string constant
  private static String decodeString(char[] chars) {
    char[] key = "v;C~N".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = ((char)(chars[i] ^ key[(i % 5)]));
    }
    return new String(chars).intern();
  }
}
