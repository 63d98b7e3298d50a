/*
 * Mail container node that localizes its display name and looks up folders under the "mailfolder"
 * type key.
 */
package com.welrelor.freedom.model;

import com.welrelor.freedom.bootstrap.Messages;

public class MailFolderNode extends TreeNode {

	public boolean isContainer() {
		return true;
	}
	/**
	 * Delegates to the base lookup and passes the name, recursion flag and language through.
	 */
	public TreeNode addFolder(String name, boolean recursive, String language) {
		return findByTransformedName(name, recursive, language, "mailfolder");
	}

	public String resolveName(String userLanguage) {
        return Messages.lookupOrDefault(userLanguage, "mailfolder", getName2());
	}

	
	public String getIconPath()
	{
		return "ic/mail_folder.gif";
	}


	public MailFolderNode(String nodeName) throws LocalizedException
	{
		super(nodeName);
    }


}
