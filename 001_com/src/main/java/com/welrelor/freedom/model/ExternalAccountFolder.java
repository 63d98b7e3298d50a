/*
 * Node named "External accounts" that cannot be selected, with a fixed icon and a public syncable
 * flag starting false.
 */
package com.welrelor.freedom.model;

public class ExternalAccountFolder extends TreeNode implements ItemMarker
{
	public static final String EXTERNAL_MAIL_SERVICE = "ExternalMailService";

	public boolean isSelectable()
	{
		return false;
	}
	
	public String getIconPath()
	{
		return "ic/externalmail.gif";
	}
	
	public ExternalAccountFolder()
	{
		super("External accounts");
	}
	
	public boolean syncable = false;
}
