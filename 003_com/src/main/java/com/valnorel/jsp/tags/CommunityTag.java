/*
 * Copies the fields of a community record found in the page scopes into page attributes, then
 * builds ten admin-servlet links for it with one session URL encoder. doStartTag first publishes
 * the record's id, localized name, description, quota, usage, user count, manager, new and default
 * flags and status. It then changes one or two encoder parameters before each toUrl call, so every
 * link keeps whatever was set for the links built before it. Any failure, including a missing
 * record, is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.web.AdminServlet;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CommunityTag extends TagSupport
{
  /**
   * Attribute and parameter names that doStartTag looks up by index; each entry is built once, at
   * class initialization, by passing its literal through splitChars and then decodeChars.
   */
  private static String[] encodedStrings = {decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars(""))};

  public int doStartTag() throws JspException
  {
    try 
	{
	  // findAttribute searches page, request, session and application scope in that order; if none
	  // holds the record, datum is null and the getId call below throws, which the catch turns
	  // into a JspTagException.
	  CommunityManagerDatum datum = (CommunityManagerDatum)pageContext.findAttribute(encodedStrings[23]);

	  pageContext.setAttribute(encodedStrings[10], new Long(datum.getId()));
	  // The display name is chosen with the language stored in the current session, so the same
	  // record can show a different name to each user.
	  pageContext.setAttribute(encodedStrings[13], datum.getDisplayName(BaseServlet.getUserLanguage(pageContext.getSession())));
	  pageContext.setAttribute(encodedStrings[20], StringUtils.nullToEmpty(datum.getCommunityDescription()));
	  pageContext.setAttribute(encodedStrings[9], new Long(datum.getDiskQuota()));
	  pageContext.setAttribute(encodedStrings[1], new Long(datum.getDiskUsage()));
	  pageContext.setAttribute(encodedStrings[3], new Integer(datum.getNumUsers()));
	  String userManager = datum.getUserManager();
	  // A record without a manager falls back to the system user's name, so the page still gets a
	  // manager to show.
	  if(userManager == null)
		userManager = UserAccount.getSystemUserName();
	  pageContext.setAttribute(encodedStrings[29], userManager);
	  // Only an id of 0 counts as new: an unsaved record gives TRUE, while id 42 gives FALSE.
	  Boolean isNew = new Boolean(datum.getId() == 0);
	  pageContext.setAttribute(encodedStrings[32], isNew);
	  pageContext.setAttribute(encodedStrings[34], new Boolean(datum.isDefault));
	  pageContext.setAttribute(encodedStrings[18], new Integer(datum.getStatus()));

      // The encoder keeps state between calls, so each setParam below stays in effect for every
      // later toUrl; moving or dropping a step changes every link built after it.
      SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
	  encoder.setTarget(AdminServlet.servletName);
	  encoder.retainParams(AdminServlet.actionNames);
	  UserDomainDatum datum2 = (UserDomainDatum)pageContext.findAttribute(encodedStrings[28]);
	  // The user domain id is added only when such a record is in scope, and it then stays on all
	  // ten links.
	  if(datum2 != null)
	    encoder.setParam(encodedStrings[33], Long.toString(datum2.getId()));

      encoder.setParam(encodedStrings[16], encodedStrings[25]);
	  // The first link sends parameter 26 empty, and the second link carries the community id;
	  // that id then stays set for all later links.
	  encoder.setParam(encodedStrings[26], "");
	  pageContext.setAttribute(encodedStrings[6], encoder.toUrl());

      encoder.setParam(encodedStrings[26], Long.toString(datum.getId()));
      encoder.setParam(encodedStrings[16], encodedStrings[25]);
	  pageContext.setAttribute(encodedStrings[7], encoder.toUrl());

      // Each of the following links changes only parameter 16 and keeps everything else, including
      // the community id.
      encoder.setParam(encodedStrings[16], encodedStrings[30]);
	  pageContext.setAttribute(encodedStrings[8], encoder.toUrl());

      encoder.setParam(encodedStrings[16], encodedStrings[22]);
	  pageContext.setAttribute(encodedStrings[14], encoder.toUrl());

	  encoder.setParam(encodedStrings[16], encodedStrings[31]);
	  pageContext.setAttribute(encodedStrings[12], encoder.toUrl());
	  
	  encoder.setParam(encodedStrings[16], encodedStrings[5]);
	  pageContext.setAttribute(encodedStrings[21], encoder.toUrl());
	  
      encoder.setParam(encodedStrings[16], encodedStrings[15]);
	  pageContext.setAttribute(encodedStrings[27], encoder.toUrl());

      encoder.setParam(encodedStrings[16], encodedStrings[4]);
	  pageContext.setAttribute(encodedStrings[17], encoder.toUrl());

      encoder.setParam(encodedStrings[16], encodedStrings[0]);
      // Parameter 11 is empty for this link and becomes the manager id for the next one, which is
      // the last link built.
      encoder.setParam(encodedStrings[11], "");
	  pageContext.setAttribute(encodedStrings[2], encoder.toUrl());

      encoder.setParam(encodedStrings[11], Long.toString(datum.getIDUserManager()));
	  pageContext.setAttribute(encodedStrings[24], encoder.toUrl());

	} 
    
    catch(Exception e) 
	{
      // The error is logged before being rethrown, because the JspTagException carries only the
      // message text and not the original exception.
      AbstractLogger.getInstance().logErrorAt(0, e);
      throw new JspTagException(encodedStrings[19] + e.getMessage());
    }

    // EVAL_BODY_INCLUDE makes the tag body run with the attributes set above.
    return EVAL_BODY_INCLUDE;
  }

  /**
   * Prepares an obfuscated string constant for decoding.
   */
  private static char [] splitChars(String string) {
	  char [] arr = string.toCharArray();
	  // A one-character input has that character XORed with 0x1b; longer inputs come back
	  // unchanged, as a new array that decodeChars then overwrites.
	  if (arr.length < 2) arr[0] ^= 0x1b;
      return arr;
    }

  /**
   * Decodes an obfuscated string constant.
   */
  private static String decodeChars(char [] carr) {
    // Each character is XORed with a key chosen by its index modulo 5, cycling through 27, 84, 45,
    // 19 and 27; for example, index 7 gives 7 % 5 = 2 and key 45. The array is changed in place,
    // and the interned result lets equal names share one String.
    for (int i = 0; carr.length > i; i++) {
      int key;
      switch( i%5 ) {
        case 0:
          key = 27;
          break;
        case 1:
          key = 84;
          break;
        case 2:
          key = 45;
          break;
        case 3:
          key = 19;
          break;
        default:
          key = 27;
          break;
      }
      carr[i] = (char)(carr[i] ^ key);
    }
    return (new String(carr)).intern();
  }
} // end class CommunityTag
