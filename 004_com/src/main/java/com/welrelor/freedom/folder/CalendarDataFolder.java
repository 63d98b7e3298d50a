/*
 * Connects calendar events to the BaseDataFolder2 machinery, building CalendarEventSync elements
 * and loading, listing and deleting events through the RuntimeContext service. Only getFolderType
 * is left to the concrete folders. Type 1 asks the listing for the primary kind only, type 2 for
 * the secondary kind only and type 4 for both, through two Boolean flags. openIterator takes the
 * folder's latest versions, gets back a DatumExt array, unwraps each entry to a CalendarEventDatum
 * and feeds the array to DatumIterator. loadElement and deleteElement address events by the id
 * parsed as a Long.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.ArrayIterator;

abstract class CalendarDataFolder extends BaseDataFolder2 implements DataFolderConnection
{
	/**
	 * Shared boxed zero that fills the four trailing arguments of the listing request.
	 */
	private static final Long zeroLong = new Long( 0 );
	/**
	 * Names for the remote calls: index 1 is the service; indexes 0, 3 and 4 are the load, list
	 * and delete operations; index 2 prefixes the bad-id message.
	 */
	private static String[] strings = {
			decode( toChars( "" ) ),
			decode( toChars( "" ) ),
			decode( toChars( "" ) ),
			decode( toChars( "" ) ),
			decode( toChars( "" ) )
			} ;

	CalendarDataFolder( RemoteDataFolder inDataFolder, String inSourceKey )
	{
		super( inDataFolder, inSourceKey );
	}

	protected DataElement newEmptyElement()
	{
		return new CalendarEventSync( this );
	}

	protected DataElement elementFromDatum( Datum inDatum )
	{
		return new CalendarEventSync( ( CalendarEventDatum ) inDatum, this );
	}
	
	protected void deleteElement( String inId )
	throws Exception
	{
		// The id must parse as a Long; a NumberFormatException reaches BaseDataFolder2.remove,
		// which sends it to handleError.
		RuntimeContext.getContext().invoke( strings[ 1 ], strings[ 4 ], getUserKey(), new Long( inId ) );
	}

	private boolean usesPrimaryType()
	{
		int folderType = getFolderType();
		// Type 4 returns true from both this and usesSecondaryType, so the listing asks for both
		// kinds.
		return ( folderType == 1 || folderType == 4 );
	}
	
	private boolean usesSecondaryType()
	{
		int folderType = getFolderType();
		return ( folderType == 2 || folderType == 4 );
	}
	
	protected DataSetIterator openIterator()
	throws Exception
	{
		final int flag = BaseDataFolder.breakFlag;
		long[] versionTable = ( ( BaseDataFolder ) getDataFolder() ).getLatestVersions();
		// Arguments run in this order: user key, latest versions, primary flag, secondary flag,
		// then four zeros.
		Object invokeResult = RuntimeContext.getContext().invoke( strings[ 1 ], strings[ 3 ], new Object[] {
				getStoreConnection().authenticate( ),
				versionTable,
				Boolean.valueOf( usesPrimaryType() ),
				Boolean.valueOf( usesSecondaryType() ),
				zeroLong,
				zeroLong,
				zeroLong,
				zeroLong
				} );
		
		DatumExt[] data = ( DatumExt[] ) invokeResult;
		CalendarEventDatum[] calendarData = new CalendarEventDatum[ data.length ];
		for ( int index = 0; index < data.length; index++ )
		{
			// The service wraps each event in a DatumExt; only the inner datum is kept.
			calendarData[ index ] = ( CalendarEventDatum ) data[ index ].getDatum();
			if ( flag != 0 )
			{
				break;
			}
		}
		
		ArrayIterator iterator = new ArrayIterator( calendarData );
		return new DatumIterator( iterator );
	}
	
	protected DataElement loadElement( String inId )
	throws InvalidElementIDException, Exception
	{
		CalendarEventDatum datum = null;
		try
		{
			// A FreedomException from the call means no event exists for that id; other failures
			// pass on to get, which sends them to handleError.
			final Object invokeResult = RuntimeContext.getContext().invoke( strings[ 1 ], strings[ 0 ], getStoreConnection().authenticate( ), new Long( inId ) );
			datum = ( CalendarEventDatum ) invokeResult;
		}
		catch ( FreedomException ex )
		{
			throw new InvalidElementIDException( new StringBuffer().append( strings[ 2 ] ).append( inId ).toString() );
		}
		return elementFromDatum( datum );
	}
	
	private static char[] toChars( String s )
	{
		// A length-one input has its char XORed with this class's position-4 key before decode
		// runs.
		char[] chars = s.toCharArray();
		if ( chars.length < 2 )
		{
			chars[ 0 ] ^= 0x0033;
		}
		return chars;
	}
	
	// Decodes an XOR-obfuscated string constant.
	private static String decode( char[] chars )
	{
		// Same five-key XOR cycle as in BaseDataFolder2, with this class's own keys.
		final int len = chars.length;
		for ( int i = 0; i < len; i++ )
		{
			int key;
			switch ( i % 5 )
			{
			case 0:
				key = 0x0037;
				break;
			case 1:
				key = 0x0019;
				break;
			case 2:
				key = 0x0005;
				break;
			case 3:
				key = 0x000E;
				break;
			default:
				key = 0x0033;
			}
			chars[ i ] ^= key;
		}
		return new String( chars ).intern();
	}
	
}
