/*
 * Builds the sorting links for one list column and publishes them, together with the column's
 * current sort state, as the columnsort_ page variables. It gets the servlet from the
 * Manage_GroupName group and finds the active sort field and direction from the request, or from
 * the Base_ defaults after a folder change. It then decides the next direction for a click and
 * sets SortDir three times on one builder to produce the toggle, descending and ascending links.
 * The column and action attributes are set before doStartTag and cleared in doEndTag.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.ObjectGroupNames;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ColumnSortTag extends TagSupport {

    /**
     * If null at the start, it is filled from Base_RepeatAction and kept until reset.
     */
    private String action;
    private String column;

    public int doStartTag() throws JspException {

        try {
            final String gname = (String) pageContext.findAttribute("Manage_GroupName");
            // The group type picks both the servlet name and the parameter names that are kept.
            final int groupType = ObjectGroupNames.indexOfGroupName(gname);
            final String servlet = ObjectGroupNames.getSingularLabel(groupType);


            final ServletUrlBuilder b = new WapUrlBuilder(this, pageContext);

            b.setServletName(servlet);
            // CustomPage is read before retainParameters and set again after it, so the link keeps
            // that value whatever the retained list holds.
            final String cpage = b.getParameter("CustomPage");

            b.retainParameters(ObjectGroupNames.getGroupServiceNames(groupType));

            if (cpage != null)
                b.setParameter("CustomPage", cpage);

            final String oldSortDir;
            // A folder change drops the current sort, so the Base_ defaults below apply instead.
            if (pageContext.getRequest().getAttribute("Base_FolderChanged") != null)
                oldSortDir = null;


            else
                oldSortDir = b.getParameter("SortDir");

            final String oldcolumn;

            if (pageContext.getRequest().getAttribute("Base_FolderChanged") != null)
                oldcolumn = null;


            else
                oldcolumn = b.getParameter("SortField");

            final String SORTING = ColumnSortTei.SORTING;
            String SORTDIR;

            final String sortingAttr;

            final String toggleSortDir;

            // The effective sort field is the request's SortField, or the Base_DefautSortField
            // default when none applies.
            final String dir = (oldcolumn == null) ? (String) pageContext.getRequest().getAttribute("Base_DefautSortField") : oldcolumn;
            SORTDIR = (oldSortDir == null) ? (String) pageContext.getRequest().getAttribute("Base_DefautSortDir") : oldSortDir;


            // Example: the list is sorted by subject, desc. For column subject the state is
            // descending and a click sorts asc. For column date the state is none and a click
            // sorts asc, except for column modified in group type 4, which starts desc.
            if (dir == null) {
                sortingAttr = ColumnSortTei.SORTING_NONE;
                if (groupType == 4 && "modified".equals(column))
                    toggleSortDir = "desc";
                else toggleSortDir = "asc";
            } else if (!dir.equals(column)) {
                sortingAttr = ColumnSortTei.SORTING_NONE;
                if (groupType == 4 && "modified".equals(column))
                    toggleSortDir = "desc";
                else toggleSortDir = "asc";
            } else if (SORTDIR != null && SORTDIR.equals("desc")) {
                toggleSortDir = "asc";
                sortingAttr = ColumnSortTei.SORTING_DESC;
            } else {
                sortingAttr = ColumnSortTei.SORTING_ASC;
                toggleSortDir = "desc";
            }

            // BlockStart is removed so the sorted link does not keep the current paging offset.
            b.removeParameter("BlockStart");
            b.setParameter("SortField", column);

            if (action == null)
                action = (String) pageContext.findAttribute("Base_RepeatAction");
            b.setParameter("Action", action);


            // IDFolder comes from Base_RepeatIdFolder, otherwise from the Base_Folder content.
            // With neither, no IDFolder is set here.
            final String id = (String) (pageContext.findAttribute("Base_RepeatIdFolder"));
            if (id != null)
                b.setParameter("IDFolder", id);
            else {
                // Force folder
                final TreeNode folder = (TreeNode) pageContext.findAttribute("Base_Folder");
                if (folder != null)
                    b.setParameter("IDFolder", Long.toString(folder.getContent()));
            }

            // Force sorting direction
            b.setParameter("SortDir", toggleSortDir);
            // Each buildUrl uses the SortDir set just before it, so each set-and-build pair must
            // stay together and in this order.
            pageContext.setAttribute(ColumnSortTei.LINKTOGGLESORTING, b.buildUrl());

            b.setParameter("SortDir", "desc");
            pageContext.setAttribute(ColumnSortTei.LINKSORTDESC, b.buildUrl());

            b.setParameter("SortDir", "asc");
            pageContext.setAttribute(ColumnSortTei.LINKSORTASC, b.buildUrl());

            // The published state is one of the three SORTING_ values: none, ascending or
            // descending.
            pageContext.setAttribute(SORTING, sortingAttr);


        } catch (Exception ex) {
            LeveledLogger.getInstance().log(0, ex);
            throw new JspTagException("ColumnSortLinkTag: " + ex.getMessage());
        }

        return EVAL_BODY_INCLUDE;
    }


    public void setAction(String value) {
        this.action = value;
    }

    /**
     * Database (or field name) value for this sort column.
     */
    public void setColumn(String value) {
        this.column = value;
    }

    /**
     * Clears column and action so a reused handler does not carry them into the next tag,
     * including an action filled from Base_RepeatAction.
     */
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }


    private void reset() {
        column = null;
        action = null;
    }

}
