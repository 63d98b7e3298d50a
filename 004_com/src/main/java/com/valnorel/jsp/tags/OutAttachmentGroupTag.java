/*
 * Prepares a page to show and manage one attachment group held in the user's session. It works out
 * the group id, publishes it and an array of the group's attachments, then builds a set of links
 * to the attachment servlet that all carry that id. One SessionUrlBuilder is reused for every
 * link, so each URL keeps the earlier parameters and differs only in the value under labels[7]
 * and, from labels[18] on, the action. doEndTag removes the array.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.web.AttachmentServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.web.UserAttachments;
import com.welrelor.util.SharedCounters;

import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class OutAttachmentGroupTag extends TagSupport {
  /**
   * Shared zero-length array published when there is nothing to list, so page code always gets an
   * array rather than null.
   */
  private static final Attachment[] emptyAttachments = new Attachment[0];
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
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
    unmaskToString(toCharBuffer("")),
  };

  public int doStartTag() throws JspException {
    // Read once, so the copy loop and the check after it see the same value.
    int resourceFlag = ThemeResTag.resourceFlag;
    try {
      // A request parameter takes precedence over an attribute in any scope.
      String attachmentGroupId = pageContext.getRequest().getParameter(labels[5]);
      if (attachmentGroupId == null) {
        attachmentGroupId = (String)pageContext.findAttribute(labels[5]);
        // The fallback is the current time in hex, e.g. 255 ms would give "ff", so a new group id
        // is made when neither source has one.
        if (attachmentGroupId == null) attachmentGroupId = "" + Long.toHexString(System.currentTimeMillis());
      }
      pageContext.setAttribute(labels[0], attachmentGroupId);
      // Needs a UserAttachments object in the session. If it is absent, the call throws
      // NullPointerException, which the catch logs and rethrows as a JspTagException.
      Hashtable attachmentGroup = (Hashtable)((UserAttachments)pageContext.getAttribute(labels[22], PageContext.SESSION_SCOPE)).get(attachmentGroupId);
      int attachmentCount;
      if (attachmentGroup != null) {
        attachmentCount = 0;
        // Sized to the group, so the loop fills every slot when it runs to the end. The order
        // follows Hashtable iteration, not the order in which attachments were added.
        Attachment[] attachments = new Attachment[attachmentGroup.size()];
        for (Iterator iter = attachmentGroup.values().iterator(); iter.hasNext(); attachmentCount++) {
          attachments[attachmentCount] = (Attachment)iter.next();
          // With a nonzero flag only the first value is copied, and the line after the loop then
          // replaces the published array with the empty one.
          if (resourceFlag!=0) break;
        }
        pageContext.setAttribute(labels[6], attachments, PageContext.PAGE_SCOPE);
        if (resourceFlag!=0) pageContext.setAttribute(labels[6], emptyAttachments, PageContext.PAGE_SCOPE);
      } else {
        pageContext.setAttribute(labels[6], emptyAttachments, PageContext.PAGE_SCOPE);
      }
      // Built from this tag and the page context, then pointed at the attachment servlet and its
      // export headers before any URL is built.
      SessionUrlBuilder urlBuilder = new SessionUrlBuilder(this, pageContext);
      urlBuilder.setServlet(AttachmentServlet.servletName);
      urlBuilder.setExportHeaders(AttachmentServlet.exportHeaders);
      // Set once; every later build carries this group id because the builder is never cleared.
      urlBuilder.setParam(labels[5], attachmentGroupId);
      urlBuilder.setParam(labels[7], labels[1]);
      pageContext.setAttribute(labels[19], urlBuilder.build());
      urlBuilder.setParam(labels[7], labels[15]);
      pageContext.setAttribute(labels[12], urlBuilder.build());
      urlBuilder.setParam(labels[7], labels[10]);
      pageContext.setAttribute(labels[20], urlBuilder.build());
      // Changes the action for this and the remaining four URLs; the three built before use the
      // builder's default action.
      urlBuilder.setAction(labels[18]);
      urlBuilder.setParam(labels[7], labels[2]);
      pageContext.setAttribute(labels[16], urlBuilder.build());
      urlBuilder.setParam(labels[7], labels[4]);
      pageContext.setAttribute(labels[3], urlBuilder.build());
      urlBuilder.setParam(labels[7], labels[13]);
      pageContext.setAttribute(labels[14], urlBuilder.build());
      urlBuilder.setParam(labels[7], labels[8]);
      pageContext.setAttribute(labels[9], urlBuilder.build());
      urlBuilder.setParam(labels[7], labels[11]);
      pageContext.setAttribute(labels[17], urlBuilder.build());
      return EVAL_BODY_INCLUDE;
    } catch (Exception e) {
      SharedCounters.getInstance().logException(0, e);
      // Only the message of the original exception survives in the thrown exception; the exception
      // itself goes to the shared logger.
      throw new JspTagException(labels[21] + e.getMessage());
    }
  }

  public int doEndTag() throws JspException {
    pageContext.removeAttribute(labels[6], PageContext.PAGE_SCOPE);
    // No fields need resetting, since all state lives in page attributes, and EVAL_PAGE lets the
    // rest of the page render.
    return EVAL_PAGE;
  }

  private static char[] toCharBuffer(String s) {
    char[] chars = s.toCharArray();
    // Only inputs shorter than two characters get the first char XORed with 0x29.
    if (chars.length < 2) {
      chars[0] ^= 0x29;
    }
    return chars;
  }

  // Reverses the XOR masking applied to the string constants.
  private static String unmaskToString(char[] chars) {
    // Position modulo 5 chooses the key, e.g. index 9 gives 4, key 41.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 94; break;
        case 1: key = 33; break;
        case 2: key = 65; break;
        case 3: key = 52; break;
        default: key = 41; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
