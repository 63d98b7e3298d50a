package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.CommunityManagerServlet;
import com.welrelor.freedom.web.BaseServlet2;
import com.welrelor.freedom.web.ItemComparator;
import com.welrelor.freedom.web.ObjectGroupConstants;
import com.welrelor.freedom.web.ObjectGroupNames;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.SortUtil;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Finds the tree for one group type and publishes its link, new-item count and type. For the body
 * it replaces page-scope "Base_Folder" and "Base_Objects", and doEndTag puts the old values back.
 */
public class GroupTag extends TagSupport implements ObjectGroupConstants
{
	private int index;

	private int type;

	/**
	 * Restores the saved value, or removes the attribute if nothing was saved.
	 */
	private void restorePageAttribute(String name)
	{
		Object old = savedObjects.get(name);
		if (old == null) {
			super.pageContext.removeAttribute(name,
				PageContext.PAGE_SCOPE);
		} else {
			super.pageContext.setAttribute(name,old,
				PageContext.PAGE_SCOPE);
		}
	}

	private void savePageAttribute(String name)
	{
		Object old = super.pageContext.getAttribute(
			name,
			PageContext.PAGE_SCOPE
		);

		// Only non-null values are saved, so an attribute that was absent is removed on restore
		// rather than left in place.
		if (old != null) {
			savedObjects.put(name,old);
		}
	}

	private HashMap savedObjects = new HashMap();
	/**
	 * Restoring has to run before reset, because reset clears the saved values.
	 */
	public int doEndTag() throws JspException
	{
		restorePageAttribute("Base_Objects");
		restorePageAttribute("Base_Folder");

		reset();
		return EVAL_PAGE;
	}
		
	public int doStartTag() throws JspException
	{
		try {
			TreeNode folder = null;	
			boolean manage = true;
			String servlet = null;

			ServletUrlBuilder urlBuilder =
				new WapUrlBuilder(this,super.pageContext);
			// Starts with no parameters, so the link carries only what is set below.
			urlBuilder.clearParameters();

			int numNew = 0;

			// The explicit type attribute wins, then "Manage_GroupName" from any scope, then the
			// "GroupName" request parameter.
			if (name == null) {
				name = (String)
					super.pageContext.findAttribute("Manage_GroupName");
			}

			if (name == null) {
				name = super.pageContext.getRequest().
					getParameter("GroupName");
			}

			if (name == null) {
				throw new JspException("Group type not specified, and cannot be determined automatically");
			}

			type = ObjectGroupNames.indexOfGroupName(name);

			// An index with no case here throws a RuntimeException.
			switch (type) {
			case 0: // mail
				folder = (TreeNode)super.pageContext.findAttribute("Base_MailList");

				// The mail count adds unreadCount over all descendants, while message boards count
				// only direct children.
				TreeNode[] objects = folder.getDescendants();
				for (int i = 0; i < objects.length; i++) {
					numNew += ((MailFolder)objects[i]).unreadCount;
				}
				break;
			case 1: // calendars
				folder =
					(TreeNode) super.pageContext.findAttribute("Base_CalendarList");
				break;
			case 2: // message boards
				folder = (TreeNode) super.pageContext.findAttribute("Base_MbList");
				Enumeration items = folder.children();
				while (items.hasMoreElements()) {
					numNew += ((MessageBoardCollection)items.nextElement()).
						getUnreadCount();
				}
				break;
			case 3: // contacts
				folder = (TreeNode)super.pageContext.findAttribute("Base_Contacts");
				break;
			case 4: // files
				folder = (TreeNode)super.pageContext.findAttribute("Base_Files");
				break;
			// Communities have no folder, so no Base_ attributes are replaced. The link goes to
			// CommunityManagerServlet, and "Base_IsAdmin" must be in the session.
			case 5: // communities
				servlet = CommunityManagerServlet.servletName;
				Boolean isAdmin = (Boolean)
					super.pageContext.getSession().
					getAttribute("Base_IsAdmin");
				if (isAdmin.booleanValue()) {
					urlBuilder.setParameter(
						"Action",
						"ViewDomain"
					);
				} else {
					urlBuilder.setParameter(
						"Action",
						"ViewManagedCommunitites"
					);
				}
				manage = false;
				break;
			default:
				throw new RuntimeException("Not yet");
			}

			
			if (manage) {
				servlet = BaseServlet2.servletName;
				urlBuilder.setParameter("Action","ViewBase");
				urlBuilder.setParameter("IDFolder",Long.toString(folder.getId()));
				urlBuilder.setParameter("GroupName",name);
			}

			urlBuilder.setServletName(servlet);
			super.pageContext.setAttribute(GroupTei.LINK_VIEW, urlBuilder.buildUrl());
			super.pageContext.setAttribute(GroupTei.NUM_NEW,new Integer(numNew));
			super.pageContext.setAttribute(GroupTei.TYPE,name);
			
			if (folder != null) {
				savePageAttribute("Base_Folder"); 
				super.pageContext.setAttribute(
					"Base_Folder",
					folder,
					PageContext.PAGE_SCOPE);
			}
			if (folder != null) {
				// Base_Objects holds every descendant, sorted with the shared ItemComparator.
				TreeNode[] objects = folder.getDescendants();
				sort(objects);
				savePageAttribute("Base_Objects");
				super.pageContext.setAttribute(
					"Base_Objects",
					objects,
					PageContext.PAGE_SCOPE);
			}
			return Tag.EVAL_BODY_INCLUDE;
		}
		catch(Exception ex)
		{
			LeveledLogger.getInstance().log(0,ex);
			throw new JspException("GroupTag: "+ex.getMessage());
		}
	}

	private String name;

	public void setType(String name) throws Exception
	{
		this.name = name;
	}

	/**
	 * One comparator is shared by all instances; the first constructor creates it.
	 */
	private static Comparator myDatumComparator;

	private void sort(TreeNode[] objects)
	{
		SortUtil.sort(objects,myDatumComparator);
	}

	private void reset()
	{
		name = null;
		savedObjects.clear();
		index = 0;
		type = 0;
	}

	public GroupTag()
	{
		super();
		if (myDatumComparator == null) {
			myDatumComparator = new ItemComparator();
		}
	}
}
