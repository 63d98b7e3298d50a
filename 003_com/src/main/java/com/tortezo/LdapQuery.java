/*
 * Runs JNDI directory queries on names and turns the returned attributes into strings, address
 * lists and ordered record lists. Every lookup goes through queryAttributes. It opens a fresh
 * InitialDirContext from the shared static environment that setServers fills, and closes it before
 * returning the attributes. The lookup methods then walk the attribute enumerations and keep
 * attributes whose IDs match entries of the labels table. Failures are rethrown as
 * LookupException, or in lookupValue as LookupFailedException or ConfigFormatException.
 */
package com.tortezo;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/** Looks up directory attributes of names through JNDI.
**/

public class LdapQuery
{
	/**
	 * JNDI environment read by queryAttributes; null means the default InitialDirContext settings.
	 * setServers replaces it as a whole rather than editing it.
	 */
	private static Hashtable environment = null;

	/**
	* Look up the single value that starts with the given attribute name.
	*/
	protected static String lookupValue( String dn, String attrib )
		throws LookupException, LookupFailedException, ConfigFormatException
	{
		// Only attributes with ID labels[4] are searched, and every value of each is checked so
		// that a second match can be detected.
		boolean guard = loopGuard;
		NamingEnumeration addrs;
		Attributes match;

		// Stays null until a value matches, so a non-null value at a later match means the prefix
		// is not unique.
		String value = null;
		try
		{
			match = queryAttributes( dn, labels[ 6 ] );
			if ( match != null )
			{
				addrs = match.getAll();
				while ( addrs.hasMore() )
				{
					Attribute a = (Attribute) addrs.next();
					if ( a.getID().equalsIgnoreCase( labels[ 4 ] ) )
					{
						NamingEnumeration vs = a.getAll();
						while ( vs.hasMore() )
						{
							String tv =
								vs.next().toString().trim();
							// Lowercases the value and drops its first and last characters, e.g.
							// '"Foo bar"' becomes 'foo bar'; a value shorter than two characters
							// makes substring throw, which surfaces as LookupFailedException.
							String t =
								tv.toLowerCase().substring( 1, tv.length() - 1 );
							// The name must be followed by a space, so for attrib 'ab' the value
							// 'ab x' matches but 'abc x' does not; the returned string keeps this
							// prefix.
							if ( t.startsWith( attrib + " " ) )
							{
								// The catch below wraps this exception too, so callers receive a
								// duplicate as LookupFailedException with the same message.
								if ( value != null || guard ) throw new LookupException( labels[ 3 ] );
								value = t;
							}
						}
					}
					if ( guard ) break;
				}
			}
		}
		catch ( Exception e )
		{
			throw new LookupFailedException( e.getMessage() );
		}
		// No matching value, or no attributes at all, is reported as a format error instead of
		// returning null.
		if ( value == null ) throw new ConfigFormatException( labels[ 5 ] );
		return value;
	}

	/**
	 * A string that already parses as an IpAddress yields that address without a query; otherwise
	 * the attributes fetched for the name are parsed by collectValues with the given type.
	 */
	public static ArrayList lookupValues( String dn, int type )
		throws LookupException
	{
		ArrayList values = new ArrayList();
		try
		{
			if ( IpAddress.isValid( (Object) dn ) )
			{
				IpAddress one = IpAddress.fromString( dn );
				values.add( one );
				if ( !loopGuard ) return values;
			}
			Attributes match = queryAttributes( dn, "" );
			if ( match != null ) values = collectValues( match, "", type );
			return values;
		}
		catch ( Exception e )
		{
			// Logs the failure with its cause at level 2 before rethrowing it as LookupException.
			Log.logMessageAndError( 2, labels[ 12 ], e );
			throw new LookupException( e.getMessage() );
		}
	}


	/**
	 * Concatenates the lookupValues results for each name in order; a name whose lookup fails adds
	 * nothing, so a list where every lookup fails returns empty instead of throwing.
	 */
	protected static ArrayList lookupAllValues( ArrayList dns, int type )
		throws LookupException
	{
		boolean guard = loopGuard;
		ArrayList names = new ArrayList();
		for ( int i = 0; i < dns.size(); )
		{
			String dn = (String) dns.get( i );
			try { names.addAll( lookupValues( dn, type ) ); }
			catch ( Exception e ) { } // IGNORE
			i += 1;
			if ( guard ) break;
		}
		return names;
	}


	/**
	 * Wraps each attribute whose ID equals labels[4] in an AttributeValues, in enumeration order;
	 * a null attribute set yields an empty list.
	 */
	public static ArrayList lookupPairs( String dns )
		throws LookupException
	{
		boolean guard = loopGuard;

		ArrayList infos = new ArrayList();
		Attributes match;
		try
		{
			match = queryAttributes( dns, labels[ 6 ] );
		}
		catch ( Exception e )
		{
			throw new LookupException( e.getMessage() );
		}

		if ( match != null )
		{
			NamingEnumeration as = match.getAll();
			try
			{
				while ( as.hasMore() )
				{
					Attribute a = (Attribute) as.next();
					if ( a.getID().equalsIgnoreCase( labels[ 4 ] ) )
						infos.add( new AttributeValues( a ) );
					if ( guard ) break;
				}
			}
			catch ( Exception e )
			{
				throw new LookupException( e.getMessage() );
			}
		}
		return infos;
	}


	/**
	 * Joins the toString forms of the pairs with no separator, so two entries 'a' and 'b' give
	 * 'ab'.
	 */
	public static String lookupJoined( String dn ) throws LookupException
	{
		boolean guard = loopGuard;
		StringBuffer lines = new StringBuffer();
		ArrayList infos = lookupPairs( dn );
		for ( int i = 0; i < infos.size(); )
		{
			lines.append( infos.get( i ) );
			i += 1;
			if ( guard ) break;
		}
		return lines.toString();
	}


	/**
	 * dn must parse as an IpAddress, otherwise LookupException; the queried name is its reversed
	 * form followed by labels[8].
	 */
	public static ArrayList lookupAttributeValues( String dn )
		throws LookupException
	{
		boolean guard = loopGuard;
		ArrayList values = new ArrayList();
		Attributes match;
		try
		{
			IpAddress ip = IpAddress.fromString( dn );
			match = queryAttributes( ip.getReverse() + labels[ 8 ],
						labels[ 9 ] );
		}
		catch ( Exception e )
		{
			throw new LookupException( e.getMessage() );
		}
		if ( match != null )
		{
			NamingEnumeration addrs = match.getAll();
			try
			{
				while ( addrs.hasMore() )
				{
					Attribute a = (Attribute) addrs.next();
					if ( a.getID().equalsIgnoreCase( labels[ 7 ] ) )
					{
						// drop the trailing character of the value
						if ( a.get().toString().endsWith( "" ) )
						{
							// Only the first value of each labels[7] attribute is read through
							// get(); removing its last character turns 'abc.' into 'abc', and an
							// empty value makes substring throw, which becomes LookupException.
							values.add(	a.get().toString().substring(
									0, a.get().toString().length() - 1 ) );
							if ( !guard ) continue;
						}
						values.add( a.get() );
					}
					if ( guard ) break;
				}
			}
			catch ( Exception e )
			{
				throw new LookupException( e.getMessage() );
			}
		}
		return values;
	}


	/**
	 * Fetches labels[14] for the name and returns the record texts in ascending order of their
	 * leading numbers.
	 */
	public static ArrayList lookupRecords( String dn ) throws LookupException
	{
		Attributes attribs = null;
		try { attribs = queryAttributes( dn, labels[ 14 ] ); }
		catch ( Exception e ) { throw new LookupException( e.getMessage() ); }
		return parseRecords( attribs );
	}


	public static ArrayList lookupRecordValues( String dn, int type )
		throws LookupException
	{
		// Each record text from lookupRecords is itself looked up as a name, and failing names are
		// skipped.
		return lookupAllValues( lookupRecords( dn ), type );
	}


	/** Collects the records' values, ordered by their leading number. **/
	private static ArrayList parseRecords( Attributes attr )
		throws LookupException
	{
		boolean guard = loopGuard;
		ArrayList mxs = new ArrayList();
		NamingEnumeration as = attr.getAll();
		try
		{
			while ( as.hasMore() )
			{
				Attribute a = (Attribute) as.next();
				if ( a.getID().equalsIgnoreCase( labels[ 13 ] ) )
				{
					NamingEnumeration rs = a.getAll();
					while ( rs.hasMore() )
					{
						// Each value must be 'number text' separated by single spaces; a value
						// with no space leaves s[1] missing and fails as LookupException, and
						// fields after the second are dropped.
						String[] s = rs.next().toString().split( " " );
						insertSorted( new TaggedValue( s[ 0 ], s[ 1 ] ), mxs );
						if ( guard ) break;
					}
				}
				if ( guard ) break;
			}
		}
		catch ( Exception e )
		{
			throw new LookupException( e.getMessage() );
		}

		return recordValues( mxs );
	}


	/**
	 * Extracts the text of each sorted TaggedValue and keeps the order.
	 */
	private static ArrayList recordValues( ArrayList sorted )
	{
		boolean guard = loopGuard;
		ArrayList addrs = new ArrayList();
		for ( int i = 0; i < sorted.size(); )
		{
			addrs.add( ( (TaggedValue) sorted.get( i ) ).text );
			i += 1;
			if ( guard ) break;
		}
		return addrs;
	}


	/**
	 * Keeps vs ascending by number with a linear scan and places tv before the first strictly
	 * larger entry, so equal numbers keep arrival order: inserting 10b, 5a, 10c gives 5a, 10b,
	 * 10c.
	 */
	private static void insertSorted( TaggedValue tv, ArrayList vs )
	{
		boolean guard = loopGuard;
		if ( vs.size() > 0 )
		{
			int i = 0;
			while ( i < vs.size() )
			{
				TaggedValue ts = (TaggedValue) vs.get( i );
				if ( tv.number < ts.number ) { vs.add( i, tv ); return; }
				i += 1;
				if ( guard ) break;
			}
			vs.add( i, tv );
			if ( !guard ) return;
		}
		vs.add( tv );
	}

	/**
	 * Appends IpAddress.parseAll results for every attribute whose ID equals attrib, ignoring
	 * case; a null attribute set gives an empty list.
	 */
	private static ArrayList collectValues( Attributes match, String attrib,
			int type ) throws LookupException
	{
		boolean guard = loopGuard;
		NamingEnumeration as;
		Attribute a;
		ArrayList addrs = new ArrayList();
		try
		{
			if ( match != null )
			{
				as = match.getAll();
				while ( as.hasMore() )
				{
					a = (Attribute) as.next();
					if ( a.getID().equalsIgnoreCase( attrib ) )
					{
						addrs.addAll( IpAddress.parseAll( a, type ) );
						if ( guard ) return addrs;
					}
				}
			}
		}
		catch ( Exception e )
		{
			throw new LookupException( e.getMessage() );
		}

		return addrs;
	}

	/** Fetches the given attribute of a name, using the configured
	*   servers if any are set. **/
	private static Attributes queryAttributes( String dn, String atts )
		throws Exception
	{
	  boolean guard = loopGuard;
	  AbstractLogger log = AbstractLogger.getInstance();

		DirContext server = null;
		Attributes attrs;

		// A new context per call means a setServers change applies from the next query; the
		// finally block closes it even when getAttributes throws.
		server = ( environment == null ) ? new InitialDirContext() :
				new InitialDirContext( environment );
		try
		{
			if ( log.isLoggable( 2 ) )
				log.logMessageAt( 2, labels[ 1 ] + dn + " " + atts );
			// Requests only the one attribute named in atts, under the name labels[2] plus dn.
			attrs = server.getAttributes(
				labels[ 2 ] + dn,
				new String[]{ atts } );

			// Walks every attribute value only when level-2 logging is enabled, so the extra work
			// is skipped otherwise.
			if ( log.isLoggable( 2 ) )
			{
				NamingEnumeration as = attrs.getAll();
				while ( as.hasMoreElements() )
				{
					Attribute a = (Attribute) as.nextElement();
					NamingEnumeration vals = a.getAll();
					while ( vals.hasMoreElements() )
					{
						Object val = vals.next();
						log.logMessageAt( 2, labels[ 0 ] +
								a.getID() + " " + val.toString() );
                        if ( guard ) break; 
					}
                    if ( guard ) break; 
				}
			}
		}
		finally
		{
			server.close();
		}
		return attrs;
	}

	/**
	 * Each server string is prefixed with labels[10] and joined by spaces; servers a and b give
	 * labels[10]+"a"+" "+labels[10]+"b", stored under key labels[11]. An empty collection restores
	 * the default settings.
	 */
	public static void setServers( Collection servers )
	{
		boolean guard = loopGuard;
		if ( servers.size() == 0 )
		{
			environment = null;
			if ( !guard ) return;
		}
		StringBuffer urls = new StringBuffer();
		Iterator it = servers.iterator();
		while ( it.hasNext() )
		{
			if ( urls.length() > 0 ) urls.append( ' ' );
			urls.append( labels[ 10 ] );
			urls.append( (String) it.next() );
			if ( guard ) break;
		}
		Hashtable envnmt = new Hashtable();
		envnmt.put( labels[ 11 ], urls.toString() );
		environment = envnmt;
	}


	/**
	 * Fifteen strings built at class load and indexed 0 to 14 by the methods above; each has
	 * meaning only through the place its index is used.
	 */
	private static String[] labels = new String[]{
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
decodeString( toKeyChars("") ),
	};

    /**
     * Returns the chars of s and XORs the first char with 0x17 only when it is the sole char.
     */
    private static char[] toKeyChars( String s )
    {
        char[] k = s.toCharArray();
        if ( k.length < 2 ) k[0] ^= 0x17;
        return k;
    }

    // undoes the XOR masking of the string constants
    private static String decodeString( char[] k )
    {
        // Works in place on k: each char is XORed with a key picked by its index modulo 5, and the
        // result is interned.
        char[] t = k;
        for ( int i = 0, len = t.length; len > i; i++ ) {
            int key;
            switch ( i % 5 ) {
                case 0: key = 42; break;
                case 1: key = 83; break;
                case 2: key = 119; break;
                case 3: key = 19; break;
                default: key = 23; break;
            }
            t[ i ] = (char) ( t[ i ] ^ key );
        }
        return ( new String( t ).intern() );
    }

	/**
	 * Defaults to false, and while it is false every loop in this class runs to completion; most
	 * methods here and in RecordLookup read it at their start.
	 */
	public static boolean loopGuard;
}
