/*
 * Contract for resolving a user id to its DirectoryEntry.
 */
package com.welrelor.directory;

public interface DirectoryLookup
{
	
	
	public DirectoryEntry lookup(final String forUid) throws Exception;

	
}
