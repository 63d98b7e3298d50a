/*
 * Orders tree nodes for display: mail folders first by a fixed rank of their top-level folder,
 * then every node so that an ancestor comes before its descendants and siblings sort by name
 * ignoring case. Nodes at different depths are lifted to the same depth through getLinkedParent,
 * and compare recurses until both share a parent.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.model.TreeNode;

import java.util.Comparator;

public class ItemComparator
implements Comparator
{
	public int compare(Object o1, Object o2)
    {
        // Only o1 is checked; when it is a MailFolder, o2 is cast the same way.
        if ((o1 instanceof MailFolder))
        {
            MailFolder f1 = (MailFolder)o1;
            MailFolder f2 = (MailFolder)o2;
            int folderSort1 = folderOrder(f1);
            int folderSort2 = folderOrder(f2);
            if (folderSort1 != folderSort2)
                return folderSort1 - folderSort2;
        }
        TreeNode i1 = (TreeNode)o1;
        TreeNode i2 = (TreeNode)o2;
        int depth1 = i1.depth();
        int depth2 = i2.depth();
        int diff = depth1 - depth2;

        // The deeper node is walked up to the other's depth; if that ancestor is the other node,
        // the ancestor sorts first (-1 or 1), otherwise the lifted nodes are compared.
        if (diff < 0){
            for (int i = 0; i < -diff; i++) i2 = i2.getLinkedParent();
            if (i2.equals(i1)) return -1;
            return compare(i1, i2);
        }
        if (diff > 0) {
            for (int i = 0; i < diff; i++) i1 = i1.getLinkedParent();
            if (i2.equals(i1)) return 1;
            return compare(i1, i2);
        }
        // At the same depth under different parents, the order of the parents decides.
        if (i1.getLinkedParent() != i2.getLinkedParent()) {
            return compare(i1.getLinkedParent(), i2.getLinkedParent());
        }
        // Siblings compare by getName2, ignoring case.
        return i1.getName2().compareToIgnoreCase(i2.getName2());
    }

	/**
	 * Ranks by the path segment after the first slash: u/sent/old gives sent, rank 2; any name not
	 * listed gets rank 5.
	 */
	private int folderOrder(MailFolder folder)
    {
        String folderPath = folder.getFullPath();
        folderPath = folderPath.substring(folderPath.indexOf('/') + 1);
        int index = folderPath.indexOf('/');
        if (index != -1){
            folderPath = folderPath.substring(0, index);
        }
        if (folderPath.equals("in")) return 0;
        if (folderPath.equals("drafts")) return 1;
        if (folderPath.equals("sent")) return 2;
        if (folderPath.equals("deleted")) return 3;
        if (folderPath.equals("spam")) return 4;
        return 5;
    }
}
