/*
 * Closes the owning QuotaOutputStream's underlying stream, marks that owner closed, then deletes
 * its temporary file, in that order.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.util.ThrowingRunnable;

class CloseAndDeleteTask implements ThrowingRunnable
{
	@Override
	public void run() throws Exception
	{
		owner.stream.close();
		owner.closed=true;
		owner.tempFile.delete();
	}

	private final QuotaOutputStream owner;

	CloseAndDeleteTask(final QuotaOutputStream owner)
	{
		this.owner = owner;
	}
}
