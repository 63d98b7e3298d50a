/*
 * Walks UserPermissions.PERMISSION_TABLE and evaluates the tag body once per row. For each row it
 * publishes the id, the localized description and whether the Base_Item user class has that
 * permission. The counter field carries the row position across doStartTag, each doAfterBody and
 * outAttr, and doEndTag sets it back to 0 for the next use.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class UserPermissionListTag extends BodyTagSupport
  {
  UserPermissions userClass;
  /**
   * Index of the next table row, which outAttr advances. With three rows the body runs three times
   * and counter ends at 3, which stops the loop.
   */
  int counter;

  public int doAfterBody() throws JspTagException
    {
    BodyContent body = getBodyContent();
    try
      {
      body.writeOut(getPreviousOut());
      }
    catch (Throwable e)
      {
      LeveledLogger.getInstance().log(0, e);
      throw new JspTagException("UserClassListTag: "+e.getMessage());
      }
    body.clearBody();
    if (counter >= UserPermissions.PERMISSION_TABLE.length)
      return SKIP_BODY;
    outAttr();
    return EVAL_BODY_AGAIN;
    }

  public int doStartTag() throws JspException
    {
    try
      {
      userClass = (UserPermissions) pageContext.findAttribute("Base_Item");
      if (counter < UserPermissions.PERMISSION_TABLE.length)
      outAttr();
      return EVAL_BODY_BUFFERED;
      }
    catch (Throwable ex)
      {
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("UserClassListTag: "+ex.getMessage());
      }
    }

    private void outAttr()
      {
      String id = UserPermissions.PERMISSION_TABLE[counter][0];
      // The post-increment here moves counter past the row just read.
      String desc = UserPermissions.PERMISSION_TABLE[counter++][1];

      pageContext.setAttribute(UserPermissionListTei.ID, id);

      String bundle = BaseServlet.getBundleCode(pageContext.getSession());
      desc = Messages.lookupOrDefault(bundle, "userpermission", desc);
      pageContext.setAttribute(UserPermissionListTei.DESCRIPTION, desc);
      boolean b;

      // With no Base_Item attribute, every permission is reported as disabled.
      if (userClass != null) b = userClass.has(id);
      else b = false;

      pageContext.setAttribute(UserPermissionListTei.ISENABLED, new Boolean(b));
      }

  public int doEndTag() throws JspException
    {
    counter = 0;
    return super.doEndTag();
    }
}
