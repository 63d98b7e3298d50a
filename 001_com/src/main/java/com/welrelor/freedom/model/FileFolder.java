/*
 * Folder node for files that can carry a root path string and that localizes its display name
 * under the "filefolder" key.
 */
package com.welrelor.freedom.model;

import com.welrelor.freedom.bootstrap.Messages;

public class FileFolder extends TreeNode
{
    /**
     * Set only by the two-argument constructor; otherwise it stays null.
     */
    private String rootPath;

	public String getRootPath()
	{
		return rootPath;
	}

    /**
     * Delegates to the base lookup with the "filefolder" type key and passes the name, recursion
     * flag and language through.
     */
    public TreeNode addFolder(String name, boolean recursive, String language)
    {
        return findByTransformedName(name, recursive, language, "filefolder");
    }

	public String resolveName(String userLanguage) {
        return Messages.lookupOrDefault(userLanguage, "filefolder", getName2());
	}

	public String getIconPath()
	{
		return "ic/file_folder.gif";
	}

	public FileFolder(String nodeName, String rootPath) throws LocalizedException
	{
		super(nodeName);
        this.rootPath = rootPath;
    }

	public FileFolder(String nodeName) throws LocalizedException
	{
		super(nodeName);
	}



}
