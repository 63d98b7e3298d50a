/*
 * Iterates the user classes found for the Base_Item contact and evaluates the tag body once per
 * class, with the class's id and localized name as page attributes. doStartTag fetches the list
 * and publishes the first entry. doAfterBody flushes each buffered pass, then publishes the next
 * entry until the iterator runs out. doEndTag drops the iterator.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.Contact2;
import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.util.LeveledLogger;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class UserClassListTag extends BodyTagSupport
  {
  /**
   * Shared across the three callbacks: doStartTag sets it and outAttr advances it.
   */
  Iterator classes;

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
    // Clearing after writing out keeps the next pass from repeating earlier output.
    body.clearBody();
    if (!classes.hasNext()) return SKIP_BODY;
    outAttr();
    return EVAL_BODY_AGAIN;
    }

  public int doStartTag() throws JspException
    {
    try
      {
      // Base_Item must be a Contact2, and its domain id decides which classes are listed.
      Contact2 contact = (Contact2) pageContext.findAttribute("Base_Item");
      classes = ServiceRegistry.getContext().getDomainDao().findByCommunity(contact.getLastSeen()).iterator();
      // Reads the first element unconditionally, so an empty result raises NoSuchElementException,
      // which is reported as a JspTagException.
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
      String name;
      name = ((UserPermissions) classes.next()).getName();
      pageContext.setAttribute(UserClassListTei.ID, name);
      String bundle = BaseServlet.getBundleCode(pageContext.getSession());
      name = Messages.lookupOrDefault(bundle, "userclass", name);
      pageContext.setAttribute(UserClassListTei.NAME, name);
      }

  public int doEndTag() throws JspException
    {
    classes = null;
    return super.doEndTag();
    }
  }
