/*
 * Produces a text tree of every thread group and thread in the JVM. dump climbs from the current
 * thread's group to the root, then appendGroup recurses depth first. Each group prints its name,
 * its subgroups and then its threads, one level deeper. Daemon groups and daemon threads get
 * strings[0] appended.
 */
package com.welrelor.util;

public class ThreadDump
{
	/**
	 * Decoded once at class load: index 0 is the daemon marker, 1 precedes a group name, and 2 is
	 * one indent step.
	 */
	private static String strings[] = {
		xorDecode( stringToKeyChars("") ),
		xorDecode( stringToKeyChars("") ),
		xorDecode( stringToKeyChars("") )
	};

	/**
	 * Every entry except the root starts on a new line. Example: indent 2 writes '\n' followed by
	 * two copies of strings[2].
	 */
	private static void appendIndent( int indent , StringBuffer result )
		{
			if ( indent > 0 )		// indent before group, but after first group
			{
				result.append( '\n' );
			}

			for ( int i=0; i < indent; ++ i )
			{
				result.append( strings[2] );
			}
		}

	private static void appendThread( int indent , Thread thread , StringBuffer result )
		{
			appendIndent( indent , result );

			result.append( thread.getName() );

			if ( thread.isDaemon() )
			{
				result.append( strings[0] );
			}
		}

	private static void appendGroup( int indent , 
			ThreadGroup group , StringBuffer result )
		{
			appendIndent( indent , result );
		
			result.append( strings[1] + group.getName() );

			if ( group.isDaemon() )
			{
				result.append( strings[0] );
			}
		
			// The active counts are estimates that can change while the dump runs. The array is
			// sized at twice the estimate so that threads or groups started meanwhile still fit.
			// enumerate silently drops any that do not fit.
			int threadGroupsEstimate = group.activeGroupCount();
			ThreadGroup threadGroups[] = new ThreadGroup[ threadGroupsEstimate*2 ]; // for safety
			// false limits enumerate to direct children; the recursion covers deeper levels, so
			// nothing is listed twice.
			group.enumerate( threadGroups , false ); // direct children

			for ( int i=0,stop=threadGroupsEstimate*2; i < stop; ++i )
			{
				// Unfilled slots stay null and are skipped.
				if ( threadGroups[i] != null )
				{
					appendGroup( indent+1 , threadGroups[i] , result );
				}
			}

			int threadsEstimate = group.activeCount();
			Thread threads[] = new Thread[ threadsEstimate*2 ]; // for safety
			group.enumerate( threads , false ); // direct children

			for ( int i=0,stop=threadsEstimate*2; i < stop; ++i )
			{
				if ( threads[i] != null )
				{
					appendThread( indent+1, threads[i] , result );
				}
			}
		}

    public static String dump()
		{
			StringBuffer result = new StringBuffer();

			// find root and work from there
			ThreadGroup root = Thread.currentThread().getThreadGroup();
			// The system group has no parent, so the loop stops there and the whole tree is
			// dumped.
			while ( root.getParent() != null )
			{
				root = root.getParent();
			}
			appendGroup( 0 , root , result );

			return result.toString();
		}
    
	private static char[] stringToKeyChars(String str) {
	char[] chars = str.toCharArray();
	if ( chars.length < 2 )
		chars[ 0 ] ^= 0x3C;
	return chars;
}

private static String xorDecode( char[] str ) {
	char ch;
	for ( int i=0, len=str.length; i < len; i++ ) {
		char c = str[ i ];
		switch ( i % 5 ) {
			case 0:
				ch = 0x59;
				break;
			case 1:
				ch = 0x45;
				break;
			case 2:
				ch = 0x25;
				break;
			case 3:
				ch = 0x2F;
				break;
			default:
				ch = 0x3C;
				break;
		}
		str[ i ] = (char)( c ^ ch );
	}
	return (new String( str )).intern();
}
}
