/*
 * Builds previous and next links for moving between items of the list held in the session's
 * BlockCache, plus the total count and the current item's one-based position. The links keep the
 * group's service parameters, force Action=ViewItem and vary only IDItem. A neighbor id of 0 marks
 * that no previous or next item exists.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BlockCache;
import com.welrelor.freedom.web.ObjectGroupNames;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ItemNavTag extends TagSupport {
	/**
	 * Created in doStartTag and dropped in doEndTag; getStart and getSize read from it, so they
	 * only work in between.
	 */
	private WapUrlBuilder reqparams;

	private int getStart() {
		String sstart = reqparams.getParameter("BlockStart");
		if (sstart == null) {
			return 0;
		}

		// A non-numeric value throws NumberFormatException.
		return Integer.parseInt(sstart);
	}

	private int getSize() {
		String size = reqparams.getParameter("BlockSize");

		if (size == null) {
			// 15 is used when the request gives no BlockSize.
			return 15;
		}

		return Integer.parseInt(size);
	}

	public int doStartTag() throws JspTagException {
		try {
			String gname = (String)pageContext.findAttribute("Manage_GroupName");
			int gtype = ObjectGroupNames.indexOfGroupName(gname);
			String servlet = ObjectGroupNames.getSingularLabel(gtype);

			reqparams = new WapUrlBuilder(this, pageContext);

			// setting "static" request parameters
			reqparams.setServletName(servlet);
			reqparams.retainParameters(ObjectGroupNames.getGroupServiceNames(gtype));
			reqparams.setParameter("Action", "ViewItem");

			// IDItem must be present and numeric; otherwise parseLong throws and the tag ends with
			// a JspTagException.
			long itemId = Long.parseLong(reqparams.getParameter("IDItem"));
			// the folder id must be present and numeric
			Long.parseLong(reqparams.getParameter("IDFolder"));

			// The cache must already be in the session under Base_BlockNav, or the next call
			// fails.
			BlockCache blockCache = (BlockCache) pageContext.getSession().getAttribute("Base_BlockNav");

			long idprev = blockCache.getPreviousItemId(itemId);
			reqparams.setParameter("IDItem", Long.toString(idprev));
			pageContext.setAttribute(ItemNavTei.LINKPREVMSG, reqparams.buildUrl());
			pageContext.setAttribute(ItemNavTei.HASPREVMSG, new Boolean(idprev != 0));

			long idnext = blockCache.getNextItemId(itemId);
			// IDItem is overwritten only after the previous link is built, so the two URLs must be
			// built in this order.
			reqparams.setParameter("IDItem", Long.toString(idnext));
			pageContext.setAttribute(ItemNavTei.LINKNEXTMSG, reqparams.buildUrl());

			pageContext.setAttribute(ItemNavTei.HASNEXTMSG, new Boolean(idnext != 0));

			int total = blockCache.getTotalCount();
			pageContext.setAttribute(ItemNavTei.TOTAL, new Integer(total));

			int curpos = blockCache.indexOfItem(itemId);

			int startindex = blockCache.getBlockStart();
			// The position inside the block is offset by the block start and made one-based: index
			// 4 in a block starting at 30 gives 35.
			pageContext.setAttribute(ItemNavTei.CURRENTINDEX, new Integer(curpos + startindex + 1));

			return EVAL_BODY_INCLUDE;
		} catch (Exception ex) {
			LeveledLogger.getInstance().log(0, ex);
			throw new JspTagException("NavTag: " + ex.getMessage());
		}
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	private void reset() {
		reqparams = null;
	}
}
