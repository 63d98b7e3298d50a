package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.ConfigFileEditor;
import com.welrelor.util.FileProperties;
import com.welrelor.util.TypedProperties;

import java.io.File;

public class Patch20031229 implements Patch
{
	public void apply( ServerContext serverContext ) 
	throws Exception
	{
		serverContext.getRegistry().logMessage( 1, strings[12] );
		store = serverContext.getConfigStore();
		// If we have already run this patch and the key is present then don't run it again.
		if( store.getStringChecked( strings[13], false ) == null )
		{
			// If the config store is a configuration file see if we're using the correct file.
			if( store instanceof FileProperties )
			{
				// Create the File object...
				String configStorePath = ((FileProperties)store).getPath();
				File file = new File( configStorePath );
				if( file.exists() )
				{
					if( file.getName().equals( strings[16] ) )
					{
						// Create the ConfigFileEditor.
						writer = new ConfigFileEditor( file );

						// Write the various key/value pairs in.
						putEntry( strings[13], strings[14] );
						putEntry( strings[10], strings[4] );
						putEntry( strings[15], strings[6] );
						putEntry( strings[11], strings[9] );
						putEntry( strings[1], strings[5] );
						putEntry( strings[3], strings[8] );
						putEntry( strings[17], strings[7] );
						putEntry( strings[0], strings[14] );
						putEntry( strings[2], strings[4] );
					}
				}
			}
		}
	}

	private void putEntry( String key, String value ) throws Exception
	{
		writer.setValue( key, value );
		store.put( key, value );
	}
	
	private ConfigFileEditor writer;
	private TypedProperties store;

	private static String strings[] = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
	};

	// Reverses the XOR masking applied to the string constants.
	private static String decodeString(char strChars[]) {
		for (int index=0,len=strChars.length; index < len; index++) {
			int decodeIndex = index%5;
			strChars[index] ^= decodeIndex==0 ? 0x2b : decodeIndex==1 ? 0x63 : decodeIndex==2 ? 0x63 : decodeIndex==3 ? 0x60 : 0x77;
		}
		return new String(strChars).intern();
	}
	
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		// Strings shorter than two characters carry an extra mask on their first character.
		if (chars.length < 2) chars[0] ^= 0x77;
		return chars;
	}
}
