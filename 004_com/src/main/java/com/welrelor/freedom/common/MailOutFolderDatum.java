/*
 * Mail folder whose only addition is reporting datum loader type 14.
 */
package com.welrelor.freedom.common;

public class MailOutFolderDatum extends MailFolderDatum
{
	public MailOutFolderDatum(String name)
	{
		super(name);
	}

	public int getDatumLoaderType()
	{
		return 14;
	}
}
