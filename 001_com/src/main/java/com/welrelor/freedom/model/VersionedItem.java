package com.welrelor.freedom.model;

/**
 * Leaf node named from its version numbers, holding version entries as children.
 */
public class VersionedItem extends TreeNode {

    public boolean isExpandable()
    {
        return false;
    }

    /**
     * Every element must be a CalendarEvent (the versions of a calendar) or the cast throws; the
     * result is always true.
     */
    public boolean applyAll(TreeNode[] versions) {
		for (int i=0;i<versions.length;i++ )
			addChild((CalendarEvent) versions[i]);
		
		return true;
		
	}

	/**
	 * Numbers are joined with no separator: 1, 2, 3 gives "123".
	 */
	public static String formatVersion(long major, long minor, long revision)
	{
		return ("").concat(String.valueOf(major)).concat(String.valueOf(minor)).concat(String.valueOf(revision));
	}
	
	public long minor;
	public long revision;
	public long major;
	public String tag;

    public VersionedItem(long major, long minor, long revision, String tag)
	{
		super(formatVersion(major, minor, revision));
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		this.tag = tag;
	}

}
