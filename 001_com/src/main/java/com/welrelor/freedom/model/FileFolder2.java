/*
 * Folder node that carries sharing state and works out access by walking up its ancestors. The
 * ShareRecord is made lazily by getSharing. canRead, canWrite, getRank and resolvePath recurse
 * through parent folders until one decides or the parent chain ends.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

import com.welrelor.freedom.bootstrap.Messages;

public class FileFolder2 extends FileNode implements Shareable, Serializable
{
	private ShareRecord sharing;
	
	public static final String FILE_FOLDER_KEY = "filefolder";
	
	public Object clone() throws CloneNotSupportedException
	{
		// Detaches the record so the shallow copy from super.clone starts without one and later
		// builds its own through getSharing.
		ShareRecord temp = sharing;
		sharing = null;
		Object o = super.clone();
		sharing = temp;
		return o;
	}
	
	// RIGHT_READ and RIGHT_WRITE
	private static final int[] RIGHTS = { 1, 6 };
	
	// Read and Write
	public static final int RIGHT_WRITE = 6;
	public static final int RIGHT_READ = 1;
	
	public boolean canRead()
	{
		// True if this folder or any FileFolder2 ancestor has a link; the walk yields false at the
		// first null or non-FileFolder2 parent.
		if (getSharing().hasLink())
			return true;
		TreeNode tn = getParentNode();
		if ((tn == null) || (!(tn instanceof FileFolder2)))
			return false;
		return ((FileFolder2)tn).canRead();
	}
	
	public boolean canWrite()
	{
		// Same walk as canRead, keyed on shares; getSharing creates an empty record on each folder
		// visited.
		if (getSharing().hasShares())
			return true;
		TreeNode tn = getParentNode();
		if ((tn == null) || (!(tn instanceof FileFolder2)))
			return false;
		return ((FileFolder2) tn).canWrite();
	}
	
	public boolean permissionOverridden;
	public boolean sharedValue;
	
	
	public int[] getRights()
	{
		return RIGHTS;
	}

	public boolean getRank()
	{
		// An explicit setShared value wins; otherwise the parent, which must be a FileNode,
		// decides, and a root yields false.
		if (permissionOverridden)
			return sharedValue;
		FileNode tn = (FileNode)getParentNode();
		if (tn == null)
			return false;
		return tn.getRank();
	}
	
	public void setShared(boolean s) {
		sharedValue = s;
		permissionOverridden = true;
	}
	
	/**
	 * The default message key for the name of a shared right.
	 */
	public String rightName(int right)
	{
		switch (right)
		{
			case RIGHT_WRITE:
				return "write";
			case RIGHT_READ:
				return "read";
		}
		return "?";
	}
	
	public ShareRecord getSharing() {
		if (sharing == null)
			sharing = new ShareRecord();
		return sharing;
	}
	
	public void setShareRecord(ShareEntry e) {
		ShareEntry[] se;
		if (e == null)
			se = null;
		else
			se = new ShareEntry[] { e };
		getSharing().shares = se;
	}
	
	public ShareEntry getShareRecord()
	{
		// Reads the field directly, so asking does not create a record; returns null when there
		// are no shares.
		return sharing == null || !sharing.hasShares() ? null : sharing.shares[0];
	}
	
	public String resolvePath(String language)
	{
		TreeNode tn = getParentNode();
		if (tn == null)
			return resolveName(language);
		
		if (tn instanceof FileFolder)
			return new StringBuffer().append(
				Messages.lookupOrDefault(language, FILE_FOLDER_KEY, "Files")
				).append('/').append(resolveName(language)).toString();
		
		// Any other parent must be a FileFolder2; example: parent path "a" and resolved name "b"
		// give "a/b", while an empty parent path gives "b".
		FileFolder2 ff2 = (FileFolder2)tn;
		String p = ff2.resolvePath(language);
		if (p.length() > 0)
			p += '/';
		return p + resolveName(language);
	}
	
	public String resolveName(String language)
	{
		return Messages.lookupOrDefault(language, FILE_FOLDER_KEY, getName2());
	}
	
	public boolean isContainer()
	{
		return true;
	}
	
	public String getIconPath()
	{
		// Shares take precedence over a link when choosing the icon.
		return getSharing().hasShares() ? 
			"ic/file_share.gif" :
			(getSharing().hasLink() ?
				"ic/file_link.gif" :
				"ic/file_folder.gif");
	}
	
	public FileFolder2(String name, long revIn)
	{
		super(name, revIn);
	}
	
	public FileFolder2(String name, String localPath, long revIn)
	throws LocalizedException
	{
		super(name, localPath, revIn);
	}
}
