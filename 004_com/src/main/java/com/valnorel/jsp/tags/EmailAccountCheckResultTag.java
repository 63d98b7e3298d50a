/*
 * Publishes the outcome of a mail account check to the page. doStartTag decides from a request
 * parameter whether a check has just run and records that flag. Only after a check does it copy
 * the new-message count, an exception flag and any exception object from scoped attributes into
 * page attributes, under names decoded into encodedStrings when the class loads.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagSupport;

public class EmailAccountCheckResultTag
  extends TagSupport
{
  private static String[] encodedStrings = { xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")) };
  
  public int doStartTag()
  {
    // The parameter must be present, because equals is called on it directly and a missing
    // parameter ends the call with NullPointerException.
    String accountCmdParam = this.pageContext.getRequest().getParameter(encodedStrings[0]);
    
    boolean isAfterCheck = (accountCmdParam.equals(encodedStrings[5])) || (accountCmdParam.equals(encodedStrings[10]));
    
    this.pageContext.setAttribute(encodedStrings[7], new Boolean(isAfterCheck));
    // When no check has run, only the flag is set, and the body still runs because 1 is
    // EVAL_BODY_INCLUDE.
    if (!isAfterCheck) {
      return 1;
    }
    // The count and the exception flag must both exist in some scope with exactly these types, or
    // the cast or the unboxing throws.
    Integer numNewMessages = (Integer)this.pageContext.findAttribute(encodedStrings[4]);
    
    // For example, 3 new messages gives TRUE, and 0 gives FALSE.
    this.pageContext.setAttribute(encodedStrings[3], new Boolean(numNewMessages.intValue() > 0));
    
    this.pageContext.setAttribute(encodedStrings[1], numNewMessages);
    
    Boolean hasException = (Boolean)this.pageContext.findAttribute(encodedStrings[8]);
    this.pageContext.setAttribute(encodedStrings[2], hasException);
    // The exception object is copied only when the flag is true; otherwise its page attribute is
    // left as it was.
    if (hasException.booleanValue())
    {
      Object exception = this.pageContext.findAttribute(encodedStrings[6]);
      this.pageContext.setAttribute(encodedStrings[9], exception);
    }
    return 1;
  }
  
  private static char[] toXorChars(String key)
  {
    char[] keyArray = key.toCharArray();
    if (keyArray.length < 2) {
      keyArray[0] = ((char)(keyArray[0] ^ 0x3C));
    }
    return keyArray;
  }
  
  // Decodes a string masked with a repeating five-character XOR key.
  private static String xorToString(char[] s) {
    int len = s.length;
    
    for (int i = 0; i < len; i++)
    {
      switch (i % 5)
      {
      case 0: 
        s[i] = ((char)(s[i] ^ 'J'));
        break;
      case 1: 
        s[i] = ((char)(s[i] ^ 'y'));
        break;
      case 2: 
        s[i] = ((char)(s[i] ^ 'Q'));
        break;
      case 3: 
        s[i] = ((char)(s[i] ^ '4'));
        break;
      default: 
        s[i] = ((char)(s[i] ^ '<'));
      }
    }
    return new String(s).intern();
  }
}
