/*
 * Mail folder whose only addition is reporting datum loader type 13.
 */
package com.welrelor.freedom.common;

public class MailInFolderDatum extends MailFolderDatum
{
	public MailInFolderDatum(String name)
	{
		super(name);
	}

	public int getDatumLoaderType()
	{
		return 13;
	}
}
