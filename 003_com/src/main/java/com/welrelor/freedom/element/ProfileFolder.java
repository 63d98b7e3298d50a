/*
 * A profile folder with its own content type that opens ContactFolderConnection instances. It
 * fetches the current id of each id group from the contact service, not from the runtime service
 * the calendar folders use.
 */
package com.welrelor.freedom.element;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.welrelor.freedom.service.ContactService;

class ProfileFolder extends BaseFolder implements DataFolder
{
	public ProfileFolder(String folderName, long[][] idGroups, FreedomDataStore store)
	{
		super(folderName, contentType2, idGroups, store);
	}
	
	@Override
	protected FolderConnection openConnection(String url)
	{
		return new ContactFolderConnection(this, url);
	}
	
	@Override
	protected String getSuffix()
	{
		return suffix;
	}
	
	@Override
	long[] fetchIds() throws Exception
	{
		int guard = $purgeGuard;
		long[] ids = new long[getIdGroups().length];
		for (int i = 0; i < ids.length; i++)
		{
			// Passes the whole group, not only its last id, along with the store's authentication
			// result and 1; when the guard is nonzero only ids[0] is fetched and the rest stay 0.
			ids[i] = ContactService.instance.getFolderPSE(((FreedomDataStore) getDataStoreConnection()).authenticate(), getIdGroups()[i], 1).getId();
			if (guard != 0)
				break;
		}
		
		return ids;
	}
	
	private static String decode(char[] raw)
	{
		for (int i = 0, c = raw.length; i < c; i++)
			raw[i] ^= "\005\010\003(&".charAt(i % 5);
		return new String(raw).intern();
	}
	
	private static char[] toChars(String raw)
	{
		char[] data = raw.toCharArray();
		if (data.length < 2)
			data[0] ^= 38;
		return data;
	}
	
	private static final String suffix = decode(toChars(""));
	private static final ContentType contentType2 = new ContentType(decode(toChars("")));
}
