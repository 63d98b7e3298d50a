/*
 * Exposes the folder found under the Base_Folder attribute to a JSP body as page-scope attributes:
 * its id, name, path, modification date, write flag, HTML-escaped description and lock state, plus
 * FileServlet links that differ in their Action parameter. FileFolderTei declares each of these
 * names as a nested scripting variable, so the two classes must agree on names and types.
 * doStartTag does all the work and returns EVAL_BODY_INCLUDE so the body runs with the values in
 * place. Any exception is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.AliasedFileFolder;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.FileServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class FileFolderTag extends TagSupport {
	public FileFolderTag()
	{
		super();
	}

	public int doStartTag() throws JspException
	{
		try {
			// findAttribute searches page, request, session and application scope in turn; with no
			// Base_Folder present, folder is null, getId throws, and the catch turns that into a
			// JspTagException.
			FileFolder2 folder = (
				(FileFolder2)super.pageContext
				.findAttribute("Base_Folder"));
			super.pageContext.setAttribute(
				FileFolderTei.ID,
				new Long(folder.getId()));
			// The session's bundle code is handed to resolveName and resolvePath, so both strings
			// are resolved for the language code held by that session.
			String bundleCode = BaseServlet.getBundleCode(
				super.pageContext.getSession()
			);
			super.pageContext.setAttribute(
				FileFolderTei.NAME,
				folder.resolveName(bundleCode));
			super.pageContext.setAttribute(
				FileFolderTei.PATH,
				folder.resolvePath(bundleCode));
			super.pageContext.setAttribute(
				FileFolderTei.MODIFIED,
				new Date(folder.getLastModified())); 
			super.pageContext.setAttribute(
				FileFolderTei.CAN_WRITE,
				new Boolean(folder.getRank()));
			
			// Only an AliasedFileFolder supplies a description, taken from its alias field; any
			// other folder gets an empty string. The value is HTML-escaped before it is stored,
			// unlike the name and path above.
			String description;
			if (folder instanceof AliasedFileFolder) {
				description = ((AliasedFileFolder)folder).alias;
			} else {
				description = "";
			}
			super.pageContext.setAttribute(
				FileFolderTei.DESCRIPTION,
				TextUtil.escapeHtml(description));
			boolean isLocked = folder.isLocked();
			super.pageContext.setAttribute(
				FileFolderTei.IS_LOCKED,
				new Boolean(isLocked)
			);
			// Stays false for an unlocked folder. For a locked one the lock owner is compared with
			// the session's Base_UserName ignoring case, so owner "Admin" and user "admin" match;
			// with no user in the session the result is false.
			boolean isLockedByThisUser = false;
			if (isLocked) {
				String lockowner = folder.getLockOwner();
				String currentuser = (String)super.pageContext.getSession().getAttribute("Base_UserName");
				isLockedByThisUser = ((currentuser != null) && lockowner.equalsIgnoreCase(currentuser));
				// LOCK_OWNER, LOCK_TIME and CAN_UNLOCK are set only in this branch, so the body
				// should read them only after checking the locked flag.
				super.pageContext.setAttribute(
					FileFolderTei.LOCK_OWNER,
					lockowner
				);
				super.pageContext.setAttribute(
					FileFolderTei.LOCK_TIME,
					new Date(folder.getLockTime())
				);
				// Unlocking is offered when this user holds the lock, or when folder.canRead()
				// returns false.
				super.pageContext.setAttribute(
					FileFolderTei.CAN_UNLOCK,
					new Boolean(isLockedByThisUser || !folder.canRead())
				);
			}
			super.pageContext.setAttribute(
				FileFolderTei.IS_LOCKED_THIS_USER,
				new Boolean(isLockedByThisUser)
			);


			// One builder serves every link: it keeps the FileServlet request parameters and pins
			// IDFolder to this folder, then Action is set anew before each buildUrl, so the links
			// are taken in sequence from the same base state.
			ServletUrlBuilder urlBuilder =
				new WapUrlBuilder(this,super.pageContext);
			urlBuilder.setServletName(FileServlet.servletName);
			
			urlBuilder.retainParameters(FileServlet.requestParams);
			urlBuilder.setParameter("IDFolder",Long.toString(folder.getId()));
			// ItemName is dropped so these folder-level links name only the folder.
			urlBuilder.removeParameter("ItemName");
			urlBuilder.setParameter("Action","ViewFolder");
			super.pageContext.setAttribute(
				FileFolderTei.LINK_FOLDER, urlBuilder.buildUrl());
			urlBuilder.setParameter("Action","DeleteGroup");
			super.pageContext.setAttribute(
				FileFolderTei.LINK_DELETE_SELECTED, urlBuilder.buildUrl());
			urlBuilder.setParameter("Action","CopyGroup");
			super.pageContext.setAttribute(
				FileFolderTei.LINK_COPY_SELECTED, urlBuilder.buildUrl());
			urlBuilder.setParameter("Action","MoveGroup");
			super.pageContext.setAttribute(
				FileFolderTei.LINK_MOVE_SELECTED, urlBuilder.buildUrl());
			urlBuilder.setParameter("Action","Upload");
			super.pageContext.setAttribute(
				FileFolderTei.LINK_UPLOAD, urlBuilder.buildUrl());
			urlBuilder.setParameter("Action","DoUpload");
			super.pageContext.setAttribute(
				FileFolderTei.LINK_DO_UPLOAD, urlBuilder.buildUrl());
			urlBuilder.setParameter("Action","LockGroup");
			super.pageContext.setAttribute(
				FileFolderTei.LINK_LOCK_SELECTED, urlBuilder.buildUrl());
			urlBuilder.setParameter("Action","UnlockGroup");
			super.pageContext.setAttribute(
				FileFolderTei.LINK_UNLOCK_SELECTED, urlBuilder.buildUrl());
			urlBuilder.setParameter("Action","Lock");
			super.pageContext.setAttribute(
				FileFolderTei.LINK_LOCK, urlBuilder.buildUrl());
			urlBuilder.setParameter("Action","Unlock");
			super.pageContext.setAttribute(
				FileFolderTei.LINK_UNLOCK, urlBuilder.buildUrl());
			
			return EVAL_BODY_INCLUDE;
		} catch (Exception ex) {
			// Logged at level 0 and rethrown with only the message, prefixed "FileFolderTag: "; a
			// null message yields "FileFolderTag: null".
			LeveledLogger.getInstance().log(0,ex);
			throw new JspTagException("FileFolderTag: "+ex.getMessage());
		}
	}
}
