/*
 * Maps a user address to a DirectoryEntry; DirectoryLookup does this by directory search.
 */
package com.welrelor.cluster;
 
public interface DirectoryResolver
{
	DirectoryEntry lookup(String user) throws Exception;
}
