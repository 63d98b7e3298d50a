/*
 * Holds the state of one mailbox folder page as a plain bean: the folder id, the total message
 * count, the grouping mode, the block size, which columns to show, the paging parameters and the
 * list of message rows. The constructor creates a new TreeUpdateInfo and an empty row list. It
 * also flips the shared static TNode.enabled switch when TreeUpdateInfo.toggleFlag is set, so
 * building a folder changes global state that DWRMailLine.setIconType reads.
 */
package com.valnorel.dwrdata;

import com.welrelor.freedom.common.BlockNavigationParameters;
import com.welrelor.oldutil.TNode;

import java.util.ArrayList;
import java.util.List;

public class DWRMailFolder {
	
	private long folderId;
	private long totalMessages;
	private int groupingMode;
	private int actualBlockSize;
	/**
	 * Named values for groupingMode; setGroupingMode stores any int without checking that it is
	 * one of these.
	 */
	public static int GROUPING_MODE_NONE = 0;
	public static int GROUPING_MODE_BY_DAY = 1;
	private TreeUpdateInfo tinfo;
	private boolean showFrom;
	private boolean showTo;
	private boolean showSize;
	private BlockNavigationParameters navParams;
	
	/**
	 * Raw list of message rows. setEmails replaces the reference, so getEmails returns whatever
	 * list was last set, not a copy.
	 */
	private List emails;
	
	public DWRMailFolder() {
		// TNode.enabled is inverted on each construction while the flag is set, so two folders
		// built in a row leave it as it was.
		if (TreeUpdateInfo.toggleFlag)
			TNode.enabled = !TNode.enabled;
		tinfo=new TreeUpdateInfo();
		emails = new ArrayList();
	}
	
	public int getActualBlockSize() {
		return actualBlockSize;
	}
	public void setActualBlockSize(int actualBlockSize) {
		this.actualBlockSize = actualBlockSize;
	}
	public int getGroupingMode() {
		return groupingMode;
	}
	public void setGroupingMode(int groupingMode) {
		this.groupingMode = groupingMode;
	}
	public long getTotalMessages() {
		return totalMessages;
	}
	public void setTotalMessages(long totalMessages) {
		this.totalMessages = totalMessages;
	}
	public TreeUpdateInfo getTinfo() {
		return tinfo;
	}
	public boolean isShowFrom() {
		return showFrom;
	}
	public void setShowFrom(boolean showFrom) {
		this.showFrom = showFrom;
	}
	public boolean isShowTo() {
		return showTo;
	}
	public void setShowTo(boolean showTo) {
		this.showTo = showTo;
	}
	public boolean isShowSize() {
		return showSize;
	}
	public void setShowSize(boolean showSize) {
		this.showSize = showSize;
	}
	public BlockNavigationParameters getNavParams() {
		return navParams;
	}
	public void setNavParams(BlockNavigationParameters navParams) {
		this.navParams = navParams;
	}
	public List getEmails() {
		return emails;
	}
	public void setEmails(List emails) {
		this.emails = emails;
	}
	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}
	public long getFolderId() {
		return folderId;
	}
}
