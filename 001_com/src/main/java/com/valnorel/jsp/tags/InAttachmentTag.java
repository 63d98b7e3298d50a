/*
 * Publishes name, type, size and three links for the attachment in "Base_Item", for use inside an
 * InAttachmentGroupTag that has stored the holder item. The view and download links come from one
 * builder aimed at the download servlet and differ only in Action. The save link goes to the
 * servlet of the group named in "Manage_GroupName". Each link carries the holder's id path, the
 * attachment id, group, name and type.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.NonDeskContact;
import com.welrelor.freedom.model.LocalAttachment;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.AttachmentServlet;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DownloadServlet;
import com.welrelor.freedom.web.ObjectGroupNames;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class InAttachmentTag extends TagSupport {
	public int doStartTag() throws JspException {
		try {
			Attachment2 attachment =
				(Attachment2) pageContext.findAttribute("Base_Item");
	
			String group =
				(String) pageContext.findAttribute("Manage_GroupName");
	
			pageContext.setAttribute(InAttachmentTei.NAME, attachment.name);
	
			String type;
			long size;
			
			// Only two attachment kinds are accepted: local files report their stored size,
			// contacts report 0, and any other class aborts the tag with an exception.
			if (attachment instanceof LocalAttachment) {
				LocalAttachment loca = ((LocalAttachment) attachment);
	
				type = InAttachmentTei.TYPE_FILE;
				size = loca.size;
			} else if (attachment instanceof NonDeskContact) {
				type = InAttachmentTei.TYPE_CONTACT;
				size = 0L;
			} else {
				throw new RuntimeException("Invalid attachment type: " + attachment.getClass().getName());
			}
	
			pageContext.setAttribute(InAttachmentTei.TYPE, type);
			pageContext.setAttribute(InAttachmentTei.SIZE, new Long(size));
	
			// Needs the holder set by an enclosing InAttachmentGroupTag; without it the call fails
			// and the tag throws a JspException.
			long[] idPath = ((TreeNode) pageContext.findAttribute(InAttachmentGroupTag.ATTRIBUTE_HOLDER_DATUM))
				.getIdPath();
	
			// The holder's id path becomes one parameter value, with 'X' between the ids.
			String idPathString = BaseServlet.joinLongArray(idPath, 'X');
	
			ServletUrlBuilder uval = new WapUrlBuilder(this, pageContext);
	
			uval.setServletName(AttachmentServlet.servletName);
			uval.clearParameters();
			uval.setParameter("HolderPath", idPathString);
			uval.setParameter("IDAttachment",
					Long.toString(attachment.id));
			uval.setParameter("GroupName", group);
			uval.setParameter("AttachmentName", attachment.name);
			uval.setParameter("AttachmentType", type);
	
			// The sanitized attachment name is appended to the download servlet name as an extra
			// path segment.
			uval.setServletName(DownloadServlet.servletName + '/' + DownloadServlet.sanitizeQuery(attachment.name));
			uval.setParameter("DownloadType", "Attachment");
			uval.setParameter("Action", "ViewInAttachment");
	
			pageContext.setAttribute(InAttachmentTei.LINK_VIEW, uval.buildUrl());
	
			// The same builder is reused, so the download link carries every parameter of the view
			// link and only Action differs.
			uval.setParameter("Action", "DownloadInAttachment");
	
			pageContext.setAttribute(InAttachmentTei.LINK_DOWNLOAD, uval.buildUrl());
	
			ServletUrlBuilder uval2 = new WapUrlBuilder(this, pageContext);
			// The save link targets the servlet named by the group's singular label, the same
			// lookup ItemNavTag uses.
			int gtype = ObjectGroupNames.indexOfGroupName(group);
			uval2.setServletName(ObjectGroupNames.getSingularLabel(gtype));
	
			uval2.setParameter("Action", "SaveInAttachment");
			uval2.setParameter("HolderPath", idPathString);
			uval2.setParameter("IDAttachment",
					Long.toString(attachment.id));
			uval2.setParameter("GroupName", group);
			uval2.setParameter("AttachmentName", attachment.name);
			uval2.setParameter("AttachmentType", type);
	
			pageContext.setAttribute(InAttachmentTei.LINK_SAVE, uval2.buildUrl());
	
			return EVAL_BODY_INCLUDE;
		} catch(Exception e) {
			// Failures are logged at level 0 and rethrown as a JspException carrying only the
			// message.
			LeveledLogger.getInstance().log(0, e);
			throw new JspException("InAttachmentTag: " + e.getMessage());
		}
	}
}
