/*
 * Regenerates the site settings file from the live config store when that store is backed by a
 * file with a specific name. The config file's grandparent directory is passed to SiteInstaller as
 * the site root, together with the store itself. Any Throwable along the way is logged at two
 * levels and swallowed, so apply returns normally even if the rewrite fails.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.SiteInstaller;
import com.welrelor.util.FileProperties;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.io.File;

public class Patch20031129 implements Patch
{ 
	public void apply( ServerContext context ) throws Exception
	{
		AbstractLogger counters = context.getRegistry();
		
		counters.logMessage( 1, strings[2] );
		try
		{
			TypedProperties configStore = context.getConfigStore();
			// Other store kinds have no file path, so nothing is rewritten for them.
			if( configStore instanceof FileProperties )
			{
				String configStorePath = ((FileProperties)configStore).getPath();
				File file = new File( configStorePath );
				if( file.exists() )
				{
					if( file.getName().equals( strings[0] ) )
					{
						// For a file at root/conf/name, this yields root.
						File f = file.getParentFile().getParentFile();
						new SiteInstaller( f.getAbsolutePath(), configStore ).writeSettingsFile();
					}
				}
			}
		}
		catch( Throwable t )
		{
			counters.logToTwoLevels( 0, 1 , strings[1] );
			counters.logExceptionToTwoLevels( 0, 1, t );
		}
	}

	private static String strings[] = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};	

	// Reverses the XOR masking applied to the string constants.
	private static String decodeString(char strChars[]) {
		for (int index=0,len=strChars.length; index < len; index++) {
			int decodeIndex = index%5;
			strChars[index] ^= decodeIndex==0 ? 0x5e : decodeIndex==1 ? 0x6d : decodeIndex==2 ? 0x3c : decodeIndex==3 ? 0xc : 0x60;
		}
		return new String(strChars).intern();
	}
	
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		// Strings shorter than two characters carry an extra mask on their first character.
		if (chars.length < 2) chars[0] ^= 0x60;
		return chars;
	}
}
