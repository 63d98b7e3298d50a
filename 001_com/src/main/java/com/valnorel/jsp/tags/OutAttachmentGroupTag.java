/*
 * Publishes one group of temporary attachments to the page, plus a set of links for acting on that
 * group. doStartTag resolves a group key, reads the matching Hashtable from the session's
 * "Attachments" object, and exposes the values as an array under "Base_Objects". It then builds
 * one URL per action with a single reused builder and stores each URL under an
 * OutAttachmentGroupTei name. doEndTag removes "Base_Objects", so the array does not outlive the
 * tag.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.web.AttachmentServlet;
import com.welrelor.freedom.web.TempAttachments;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;

import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class OutAttachmentGroupTag extends TagSupport {

	/**
	 * Shared zero-length array, published when the key has no group, so the body always sees an
	 * array rather than null.
	 */
	private static final Attachment2[] emptyAttachments = new Attachment2[0];
	
	public int doEndTag() throws JspException {
		pageContext.removeAttribute("Base_Objects", PageContext.PAGE_SCOPE);
		return EVAL_PAGE;
	}
	
	public int doStartTag() throws JspException {
		String attachmentsKey = pageContext.getRequest().getParameter("AttachmentsKey"); 
		if (attachmentsKey==null) {
			// findAttribute searches page, request, session and application scope in that order,
			// so a key set by an enclosing page or the session is reused.
			attachmentsKey = (String)pageContext.findAttribute("AttachmentsKey");
			// The last fallback is "a" plus the current time in hex; for example, 6699 ms gives
			// "a1a2b".
			if (attachmentsKey==null)
				attachmentsKey = "a"+Long.toHexString(System.currentTimeMillis());
		}
		
		pageContext.setAttribute(OutAttachmentGroupTei.ATTACHMENTS_KEY, attachmentsKey);

		// The session attribute "Attachments" must exist; if it is absent, get is called on null
		// and throws NullPointerException.
		Hashtable attachments = (Hashtable)((TempAttachments)pageContext.getAttribute("Attachments", PageContext.SESSION_SCOPE)).get(attachmentsKey);
		if (attachments!=null) {
			int size = attachments.size();
			Attachment2[] qds = new Attachment2[size];
			int pos = 0;
			// The counter advances in the for-update, so slots 0 to size-1 are filled in the
			// Hashtable's own iteration order, which is not sorted.
			for (Iterator it=attachments.values().iterator(); it.hasNext(); pos++)
				qds[pos] = (Attachment2)it.next();
			pageContext.setAttribute("Base_Objects", qds, PageContext.PAGE_SCOPE);
		} else
			pageContext.setAttribute("Base_Objects", emptyAttachments, PageContext.PAGE_SCOPE);
		
		// Builder state carries forward: each setParameter replaces "Action", while AttachmentsKey
		// and the retained parameters stay in every URL built below.
		ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);
		
		urlBuilder.setServletName(AttachmentServlet.servletName);
		urlBuilder.retainParameters(AttachmentServlet.requiredParams);
		
		urlBuilder.setParameter("AttachmentsKey", attachmentsKey);
		
		//link to upload files
		urlBuilder.setParameter("Action", "Upload");
	
		pageContext.setAttribute(OutAttachmentGroupTei.LINK_UPLOAD_FILES, urlBuilder.buildUrl());
		
		//link to add contacts
		urlBuilder.setParameter("Action", "StoreContacts");
		pageContext.setAttribute(OutAttachmentGroupTei.LINK_ADD_CONTACTS, urlBuilder.buildUrl());

		//link to add files
		urlBuilder.setParameter("Action", "StoreFiles");
		pageContext.setAttribute(OutAttachmentGroupTei.LINK_ADD_FILES, urlBuilder.buildUrl());

		//link to add personal information
		urlBuilder.removeParameter("IDFolder");
		urlBuilder.setParameter("Action", "AddPersonalInfo");
		pageContext.setAttribute(OutAttachmentGroupTei.LINK_ADD_PERSONAL_INFO, urlBuilder.buildUrl());

		//link to pick files from the local filesystem
		urlBuilder.setParameter("Action", "ViewLocalPick");
		pageContext.setAttribute(OutAttachmentGroupTei.LINK_PICK_LOCAL_FILES, urlBuilder.buildUrl());
		
		//link to pick contacts
		urlBuilder.setParameter("Action", "ViewContactPick");
		pageContext.setAttribute(OutAttachmentGroupTei.LINK_PICK_CONTACTS, urlBuilder.buildUrl());

		//link to pick remote files
		urlBuilder.setParameter("Action", "ViewRemotePick");
		pageContext.setAttribute(OutAttachmentGroupTei.LINK_PICK_REMOTE_FILES, urlBuilder.buildUrl());
		
		//link to view the folder
		urlBuilder.setParameter("Action", "ViewFolder");
		pageContext.setAttribute(OutAttachmentGroupTei.LINK_VIEW, urlBuilder.buildUrl());
		
		return EVAL_BODY_INCLUDE;
	}

}
