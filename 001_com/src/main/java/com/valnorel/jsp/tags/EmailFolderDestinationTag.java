/*
 * Offers the folder held in page-scope Base_Folder as a destination choice. The body runs with its
 * localized name and id only when that name differs, ignoring case, from the emailfolder_name
 * variable; when they match, the body is skipped.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.web.BaseServlet;

import javax.servlet.jsp.tagext.TagSupport;

public class EmailFolderDestinationTag extends TagSupport {


  public int doStartTag() {


    MailFolder folder = (MailFolder) pageContext.getAttribute(
        "Base_Folder");

    String folderName = (String) pageContext.findAttribute(
        "emailfolder_name");

    if (folder.resolveName(BaseServlet.getBundleCode(pageContext.getSession())).equalsIgnoreCase(folderName)) {
      return SKIP_BODY;
    }

    pageContext.setAttribute(EmailFolderDestinationTei.NAME,
        folder.resolveName(BaseServlet.getBundleCode(pageContext.getSession())));
    pageContext.setAttribute(EmailFolderDestinationTei.ID, new Long(folder.getId()));


    return EVAL_BODY_INCLUDE;
  }




}
