/*
 * Publishes the folder found as Base_Folder to its body as emailfolder_ page attributes. These
 * cover its localized name, a shortened path, escaped description, id, type flags, unread count
 * and whether its children hold unread mail. It then builds a run of MailServlet2 action URLs from
 * one builder. That builder keeps the default request parameters and fixes IDFolder to this
 * folder. Any failure, including a missing folder, is logged and rethrown as JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailFolderTag extends TagSupport {


  public int doStartTag() throws JspException {
    try {
      MailFolder folder = (MailFolder) pageContext.findAttribute("Base_Folder");

      // One bundle code drives both the display name and the qualified path, so both resolve with
      // the same code.
      String bundleCode = BaseServlet.getBundleCode(pageContext.getSession());

      String name = folder.resolveName(bundleCode);

      String namepath = folder.getQualifiedPath(bundleCode);

      // drop everything up to and including the second '/' and keep the rest
      int pos = namepath.indexOf('/');


      // For "/a/b/c" the slashes are at 0 and 2, leaving "b/c". With fewer than two slashes
      // indexOf returns -1, and substring(0) keeps the whole path.
      pos = namepath.indexOf('/', pos+1);

      namepath = namepath.substring(pos+1);


      // This is the name EmailFolderDestinationTag compares against, and EmailAccountTei also
      // declares it as a nested variable.
      pageContext.setAttribute("emailfolder_name",
          name);
      pageContext.setAttribute("emailfolder_namepath",
          namepath);
      pageContext.setAttribute("emailfolder_description",
          TextUtil.escape(folder.getDescription()));

      pageContext.setAttribute("emailfolder_id",
          new Long(folder.getId()));

      pageContext.setAttribute("emailfolder_issystemfolder",
          new Boolean(folder.isSubscribed()));

      pageContext.setAttribute("emailfolder_isoutgoing",
          new Boolean(folder.isReadOnly()));

      pageContext.setAttribute("emailfolder_isinbox",
          new Boolean(folder.isInbox()));

      pageContext.setAttribute("emailfolder_issentbox",
          new Boolean(folder.isSent()));

      pageContext.setAttribute("emailfolder_isdrafts",
          new Boolean(folder.isDrafts()));

      pageContext.setAttribute("emailfolder_isdeleted",
          new Boolean(folder.isDeleted()));

      pageContext.setAttribute("emailfolder_isspam",
          new Boolean(folder.isSpam()));

      // unreadCount is read directly as a field, not through a getter.
      pageContext.setAttribute("emailfolder_numnew",
          new Long(folder.unreadCount));

      pageContext.setAttribute("emailfolder_arenewinchildren",
          new Boolean(folder.hasUnreadChildren()));


      // ~ link compose

      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);

      urlBuilder.setServletName(MailServlet2.servletName);

      // Every URL below carries these retained parameters and IDFolder, set once here, and each
      // differs from the previous one only in the Action value set before it.
      urlBuilder.retainParameters(MailServlet2.defaultParams);

      urlBuilder.setParameter("IDFolder", Long.toString(folder.
          getId()));
      urlBuilder.setParameter("Action",
          "Compose");

      pageContext.setAttribute("emailfolder_linkcompose",
          urlBuilder.buildUrl());

      // ~  link delete selected

      urlBuilder.setParameter("Action",
          "DeleteGroup");

      pageContext.setAttribute("emailfolder_linkdeleteselected",
          urlBuilder.buildUrl());


      urlBuilder.setParameter("Action",
          "MarkGroupRead");

      pageContext.setAttribute("emailfolder_linkmarkselectedread",
          urlBuilder.buildUrl());


      urlBuilder.setParameter("Action",
          "MarkGroupUnread");

      pageContext.setAttribute("emailfolder_linkmarkselectedunread",
          urlBuilder.buildUrl());


      urlBuilder.setParameter("Action",
          "MarkGroupSpam");

      pageContext.setAttribute("emailfolder_linkmarkselectedasspam",
          urlBuilder.buildUrl());


      urlBuilder.setParameter("Action",
          "ViewFolder");

      pageContext.setAttribute("emailfolder_linkview",
          urlBuilder.buildUrl());


      urlBuilder.setParameter("Action",
          "MoveGroup");

      pageContext.setAttribute("emailfolder_linkmoveselected",
          urlBuilder.buildUrl());

      urlBuilder.setParameter("Action",
          "EmptyFolder");

      pageContext.setAttribute("emailfolder_linkdeleteall",
          urlBuilder.buildUrl());

      urlBuilder.setParameter("Action",
          "ImportMailFolder");

      pageContext.setAttribute("emailfolder_linkimport", urlBuilder.buildUrl());



      return EVAL_BODY_INCLUDE;
    }
    catch (Throwable e) {
      LeveledLogger.getInstance().log(0, e);

      throw new JspTagException("EmailFolderTag: " + e.getMessage());
    }
  }






}
