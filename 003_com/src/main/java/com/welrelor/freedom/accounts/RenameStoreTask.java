/*
 * A deferred Task whose execute renames newStore to currentStore. renameUserStore creates one for
 * each store root after renaming a user directory, with the new path as newStore, so running it
 * restores the old name.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.util.FileUtils;
import com.welrelor.util.Task;

import java.io.File;
import java.io.IOException;

class RenameStoreTask
implements Task
{
	final File newStore;
	final File currentStore;
	final UserDirectory owner;

	RenameStoreTask(UserDirectory owner, File newStore, File currentStore) throws IOException
    {
		this.owner = owner;
		this.newStore = newStore;
		this.currentStore = currentStore;
    }
	
	public void execute() throws Exception
    {
		FileUtils.renameOrThrow(newStore, currentStore);
    }
}
