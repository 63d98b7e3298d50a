/*
 * Adapts a remote calendar and contact service to the DataFolderConnection interface, turning ID
 * mapping, sync anchor and change-listing requests into named calls on a ServerContext taken from
 * RuntimeContext. Subclasses supply the folder type number and the element work: create, load,
 * delete, iterate and convert a Datum. Every remote call carries the UserKey that the folder's
 * FreedomDataStore authenticates, plus either the sourceKey built at construction or the folder
 * type and version data. Any failure is sent to the store connection's handleError. A lazily made
 * idMap caches local-to-remote pairs that the lookups find, and map reads it to pick which remote
 * operation to call. Elements and queries registered through the track methods are closed by close
 * before the connection untracks itself from its folder.
 */
package com.welrelor.freedom.folder;

import com.calmezo.SyncAnchor;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogFacade;
import com.welrelor.util.WrappedIOException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * Contains common methods for dealing with data folders.
 */
public abstract class BaseDataFolder2 implements DataFolderConnection
{
	/**
	 * Backing folder; it supplies the store connection, version table, remote ids and latest
	 * versions, and close untracks this connection from it.
	 */
	private BaseDataFolder dataFolder;
	/**
	 * Elements registered by trackElement; close keeps closing the one at index 0 until the vector
	 * is empty, so each element's close must remove it, for example through untrackElement.
	 */
	private Vector openElements;
	/**
	 * Queries registered by trackQuery, emptied by close in the same front-first way as
	 * openElements.
	 */
	private Vector openQueries;
	/**
	 * Key that scopes the mapping and anchor calls, formed as "<version position> <inSourceKey>"
	 * in the constructor.
	 */
	private String sourceKey;
	/**
	 * Local cache of local-id to remote-id pairs; it stays null until getIdMap first runs.
	 */
	private HashMap idMap;
	/**
	 * Remote content type kept for callers through the setter and getter pair; nothing else here
	 * reads it.
	 */
	private DEVINFCTTypeElement remoteContentType;
	/**
	 * Service name passed as the first argument of each remoteService.invoke in this class.
	 */
	private static final String serviceName = decode( toChars( "" ) );
	/**
	 * Remote context captured once at construction and reused by every request method.
	 */
	private ServerContext remoteService;
	
	/**
	 * Log prefixes and remote operation names, looked up by the hex indexes in the methods below.
	 */
	private static String[] strings = {
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) ),
		decode( toChars( "" ) )
	};
		
	protected BaseDataFolder2( BaseDataFolder inDataFolder, String inSourceKey )
	{
		dataFolder = inDataFolder;
		long versionTablePos;

		// Chooses the version position that prefixes sourceKey. A clean folder uses the last index
		// of the first version-table row: a row of length 8 gives 7, so a source key "cal" becomes
		// "7 cal". A dirty folder uses 5.
		if ( inDataFolder.isDirty() )
		{
			versionTablePos = 5;
			if ( BaseDataFolder.breakFlag != 0 )
			{
				versionTablePos = inDataFolder.getVersionTable()[ 0 ].length - 1;
			}
		}
		else
		{
			versionTablePos = inDataFolder.getVersionTable()[ 0 ].length - 1;
		}

		sourceKey = new StringBuffer()
			.append( Long.toString( versionTablePos ) )
			.append( ' ' )
			.append( inSourceKey )
			.toString();
		// Both tracking vectors must exist before any track method or close runs.
		openElements = new Vector();
		openQueries = new Vector();
		remoteService = RuntimeContext.getContext();
	}
	
	protected UserKey getUserKey()
	throws Exception
	{
		// Authenticates anew for each remote request, through the store cast to FreedomDataStore.
		return ((FreedomDataStore) dataFolder.getDataStoreConnection()).authenticate();
	}

	public void setRemoteContentType( DEVINFCTTypeElement inContentType )
	{
		remoteContentType = inContentType;
	}
	
	public DEVINFCTTypeElement getRemoteContentType()
	{
		return remoteContentType;
	}
	
	public Map getIdMap()
	{
		// Created on first use, so map and the lookups can run before any cache exists.
		if ( idMap == null )
		{
			idMap = new HashMap();
		}
		return idMap;
	}

	public DataFolder getDataFolder()
	{
		return dataFolder;
	}

	public void map( String inLocalId, String inRemoteId )
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x08 ] )
				.append( inLocalId )
				.append( ',' )
				.append( inRemoteId )
				.append( ')' )
				.toString() );

		try
		{
			// Reads the field directly instead of calling getIdMap, so no cache is created here,
			// and a null cache counts as unmapped.
			final String match = idMap == null ? null : ( String ) idMap.get( inLocalId );

			final boolean mapped = match != null;
			final boolean unchanged = mapped && match.equals( inRemoteId );
			// There are three cases. A known id with a different remote id calls the 0x0A
			// operation, an unknown id calls 0x09, and an identical pair makes no call. For
			// example, with "12"->"a" cached, map("12","b") takes the first case and map("12","a")
			// does nothing. map itself never updates idMap.
			if ( mapped && !( unchanged ) )
			{
				remoteService.invoke( serviceName, strings[ 0x0A ], getUserKey(), sourceKey, inLocalId, inRemoteId );
			}
			if ( !( mapped ) )
			{
				remoteService.invoke( serviceName, strings[ 0x09 ], getUserKey(), sourceKey, inLocalId, inRemoteId );
			}
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
	}

	public void removeMap( String inLocalId )
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x1D ] )
				.append( inLocalId )
				.append( ')' )
				.toString() );

		try
		{
			// Removes the pairing on the remote side only; any entry cached in idMap stays.
			remoteService.invoke( serviceName, strings[ 0x1C ], getUserKey(), sourceKey, inLocalId );
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
	}
	
	public void dropMap()
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
			154,
			strings[ 0x21 ] );
		try
		{
			// Drops every mapping held under this sourceKey in a single remote call.
			remoteService.invoke( serviceName, strings[ 0x20 ], getUserKey(), sourceKey );
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
	}
	
	public String getLocalId( String inRemoteId )
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x15 ] )
				.append( inRemoteId )
				.append( ')' )
				.toString() );
		
		try
		{
			final String localId = ( String ) remoteService.invoke( serviceName, strings[ 0x16 ], getUserKey(), sourceKey, inRemoteId );
			AbstractLogger.getInstance().logMessage(
					154,
					new StringBuffer()
					.append( strings[ 0x15 ] )
					.append( inRemoteId )
					.append( strings[ 0x14 ] )
					.append( localId )
					.toString() );
			// Caches the pair as local to remote, the same direction getRemoteId uses, so a later
			// map call can see it. A null result is not cached.
			if ( localId != null )
			{
				getIdMap().put( localId, inRemoteId );
			}
			return localId;
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
		// Reached only when handleError returns without throwing.
		return null;
	}
	
	public String getRemoteId( String inLocalId )
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
			154,
			new StringBuffer()
			.append( strings[ 0x2C ] )
			.append( inLocalId )
			.append( ')' )
			.toString() );

		try
		{
			final String remoteId = ( String ) remoteService.invoke( serviceName, strings[ 0x2B ], getUserKey(), sourceKey, inLocalId );
			AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x2C ] )
				.append( inLocalId )
				.append( strings[ 0x14 ] )
				.append( remoteId )
				.toString() );
			if ( remoteId != null )
			{
				// A pair that resolves is cached so that map can tell an unchanged mapping from a
				// changed one.
				getIdMap().put( inLocalId, remoteId );
			}
			return remoteId;
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
		return null;
	}
	
	protected void handleError( Throwable inError )
	throws IOException
	{
		// Whether an error reaches the caller is up to the store connection. When it returns
		// normally, the callers here fall through to return null.
		getStoreConnection().handleError( inError );
	}
	
	/** Convenience method for getting an element with a remote key. */
	public DataElement getWithRemote( String inRemoteKey )
	throws IOException
	{
		// A remote key with no mapping sends a null local id to get.
		return get( getLocalId( inRemoteKey ) );
	}
	
	public void remove( String inKey, boolean inHardDelete )
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x1F ] )
				.append( inKey )
				.append( ',' )
				.append( inHardDelete )
				.append( ')' )
				.toString() );

		//  Soft deletes are not supported.
		if ( !inHardDelete )
		{
			throw new OperationNotSupportedException( strings[ 0x1E ] );
		}
		
		if ( inKey == null )
		{
			throw new NullPointerException();
		}
		
		try
		{
			deleteElement( inKey );
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
	}

	public void archiveElement( String inKey )
	throws IOException
	{
		// Always rejected; this folder has no archive operation.
		throw new OperationNotSupportedException( strings[ 0x17 ] );
	}

	public void setLastSyncAnchor( SyncAnchor inAnchor )
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x07 ] )
				.append( inAnchor )
				.append( ')' )
				.toString() );
		
		try
		{
			// Stores the anchor remotely under this sourceKey; nothing is kept locally.
			remoteService.invoke( serviceName, strings[ 0x06 ], getUserKey(), sourceKey, inAnchor );
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
	}

	public SyncAnchor getLastSyncAnchor()
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
			154,
			strings[ 0x10 ] );

		try
		{
			// The remote result is cast straight to SyncAnchor; a missing anchor comes back as
			// null.
			final SyncAnchor resultAnchor = ( SyncAnchor ) remoteService.invoke( serviceName, strings[ 0x0E ], getUserKey(), sourceKey );
			
			AbstractLogger.getInstance().logMessage(
					154,
					new StringBuffer()
					.append( strings[ 0x0F ] )
					.append( resultAnchor )
					.toString() );
			
			return resultAnchor;
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
		return null;
	}
	
	protected FreedomDataStore getStoreConnection()
	{
		// Same cast as getUserKey, so the folder's store must be a FreedomDataStore.
		return ( FreedomDataStore ) getDataFolder().getDataStoreConnection();
	}

	public DataSetQuery createDataSetQuery( Class inElementClass )
	throws IOException
	{
		// The element class only feeds the log; a null class logs a placeholder word.
		LogFacade.log(154, new StringBuffer().append( strings[ 0x28 ] ).append( inElementClass == null ? strings[ 0x29 ] : inElementClass.getName() ).append( "" ).toString());
		// Always returns a FindDuplicatesQuery bound to this connection, whatever class was asked
		// for.
		final FindDuplicatesQuery query = new FindDuplicatesQuery( this );
		LogFacade.log(154, strings[ 0x2A ]);
		return query;
	}

	/**
	 *  Normalize inSyncAnchor.
	 *  <p>
	 *  If inSyncAnchor is null, or has a time of 0, the current time is used.
	 */
	private Long anchorMillis( SyncAnchor inSyncAnchor )
	{
		long millis;
		if ( inSyncAnchor == null
			|| inSyncAnchor.getTime() == 0 )
		{
			millis = System.currentTimeMillis();
			if ( BaseDataFolder.breakFlag != 0 )
			{
				millis = inSyncAnchor.getTime();
			}
		}
		else
		{
			// An explicit nonzero time passes through unchanged; an anchor at 1500 gives 1500.
			millis = inSyncAnchor.getTime();
		}
		return new Long( millis );
		
	}
	
	public DataSetIterator getChanged( SyncAnchor inFrom, SyncAnchor inTo )
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x0D ] )
				.append( inFrom )
				.append( ',' )
				.append( inTo )
				.append( ')' )
				.toString() );

		try
		{
			// Sends the folder type, the full version table and both normalized bounds, and
			// expects back a List of Datum objects.
			final List elements = ( List )
				remoteService.invoke(
					serviceName,
					strings[ 0x0B ],
					getUserKey(),
					new Integer( getFolderType() ),
					dataFolder.getVersionTable(),
					anchorMillis(inFrom),
					anchorMillis(inTo) );
			// The log check comes first, so formatDatums walks the list only when the entry would
			// be written.
			if ( remoteService.getRegistry().isLoggable( 154 ) )
			{
				AbstractLogger.getInstance().logMessage(
						154,
						new StringBuffer()
						.append( strings[ 0x0C ] )
						.append( formatDatums( elements ) )
						.toString() );
			}
			// Conversion to elements is lazy: each Datum becomes an element only when next is
			// called.
			return new DatumIterator( elements.iterator() );
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
		return null;
	}
	
	DataSetIterator wrapIterator( Iterator inIterator )
	{
		// Gives other classes in the package the same lazy Datum-to-element conversion.
		return new DatumIterator( inIterator );
	}
	
	private String formatDatums( List inDatums )
	{
		final int flag = BaseDataFolder.breakFlag;
		final StringBuffer sb = new StringBuffer();
		for ( Iterator iter = inDatums.iterator(); iter.hasNext(); )
		{
			final Datum datum = ( Datum ) iter.next();
			// Writes one line per datum, as prefix, id, separator, name and newline.
			sb.append( new StringBuffer()
				.append( strings[ 0x26 ] )
				.append( datum.getId() )
				.append( strings[ 0x25 ] )
				.append( datum.getName() )
				.append( '\n' )
				.toString() );
			if ( flag != 0 )
			{
				break;
			}
		}
		return sb.toString();
	}
	
	public DataSetIterator getAdded( SyncAnchor inFrom, SyncAnchor inTo )
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x13 ] )
				.append( inFrom )
				.append( ',' )
				.append( inTo )
				.append( ')' )
				.toString() );
		try
		{
			// Same request shape as getChanged; only the operation name differs.
			final List elements = ( List )
				remoteService.invoke(
					serviceName,
					strings[ 0x12 ],
					getUserKey(),
					new Integer( getFolderType() ),
					dataFolder.getVersionTable(),
					anchorMillis(inFrom),
					anchorMillis(inTo) );
			if ( remoteService.getRegistry().isLoggable( 154 ) )
			{
				AbstractLogger.getInstance().logMessage(
						154,
						new StringBuffer()
						.append( strings[ 0x11 ] )
						.append( formatDatums( elements ) )
						.toString() );
			}
			return new DatumIterator( elements.iterator() );
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
		return null;
	}
	
	public DataSetIterator getDeletedIds( SyncAnchor inFrom, SyncAnchor inTo )
	throws IOException
	{
		final int flag = BaseDataFolder.breakFlag;
		AbstractLogger.getInstance().logMessage(
			154,
			new StringBuffer()
			.append( strings[ 0x24 ] )
			.append( inFrom )
			.append( ',' )
			.append( inTo )
			.append( ')' )
			.toString() );
		try
		{
			final BaseDataFolder freedomDataFolder = ( BaseDataFolder ) getDataFolder();
			// Sends the folder's remote ids instead of the version table, since the result is a
			// list of deleted ids rather than data.
			final List ids = ( List )
				remoteService.invoke(
					serviceName,
					strings[ 0x23 ],
					getUserKey(),
					new Integer( getFolderType() ),
					freedomDataFolder.getRemoteIds(),
					anchorMillis(inFrom),
					anchorMillis(inTo) );

			
			if ( remoteService.getRegistry().isLoggable( 154 ) )
			{
				final StringBuffer sb = new StringBuffer();
				for ( Iterator iter = ids.iterator(); iter.hasNext(); )
				{
					// Each id is followed by a comma, so ids 3 and 9 log as "3,9,".
					sb.append( iter.next().toString() );
					sb.append( ',' );
					if ( flag != 0 )
					{
						break;
					}
				}
				AbstractLogger.getInstance().logMessage(
						154,
						new StringBuffer()
						.append( strings[ 0x22 ] )
						.append( sb.toString() )
						.toString() );
			}
			// Ids go back as raw objects; unlike getChanged, they are not converted to elements.
			return new DeletedIdIterator( ids.iterator() );
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
		return null;
	}
	
	/**
	 * No-op, like clearChanged and clearAdded below; only clearDeleted() without arguments reaches
	 * the remote service.
	 */
	public void clearTransactions()
	throws IOException
	{
	}

	public void clearChanged( Enumeration inIds )
	throws DataFolderException
	{
	}

	public void clearAdded( Enumeration inIds )
	throws IOException
	{
		return;
	}
	
	public void clearDeleted()
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				strings[ 0x03 ] );
	
		try
		{
			// Tells the service which deletions to drop by sending the folder type and the
			// folder's latest versions.
			remoteService.invoke( serviceName, strings[ 0x02 ], getUserKey(), new Integer( getFolderType() ), dataFolder.getLatestVersions() );
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
	}
	
	public void clearDeleted(Enumeration inIds )
	throws DataFolderException
	{
		// Only logs; the ids given are not sent anywhere.
		AbstractLogger.getInstance().logMessage(
				154,
				strings[ 0x01 ] );
		
		return;
	}

	public void clearDeleted( Enumeration inIds, boolean inHardDelete )
	throws DataFolderException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x19 ] )
				.append( inHardDelete )
				.append( ')' )
				.toString() );
	}
	
	protected synchronized void trackElement( DataElement inElement )
	{
		// The track methods share the instance monitor with close, so no element or query can be
		// added or removed while close drains the vectors.
		openElements.addElement( inElement );
	}

	protected synchronized void untrackElement( DataElement inElement )
	{
		openElements.removeElement( inElement );
	}

	protected synchronized void trackQuery( DataSetQuery inElement )
	{
		openQueries.addElement( inElement );
	}

	public synchronized void untrackQuery( DataSetQuery inElement )
	{
		openQueries.removeElement( inElement );
	}

	
	public synchronized void close()
	{
		final int flag = BaseDataFolder.breakFlag;
		AbstractLogger.getInstance().logMessage(
				154,
				strings[ 0x18 ] );
		
		// Elements close before queries. The connection untracks itself from the folder only after
		// both vectors are drained.
		while ( !openElements.isEmpty() )
		{
			DataElement element = ( DataElement ) openElements.elementAt( 0 );
			element.close();
			if ( flag != 0 )
			{
				break;
			}
		}
		while ( !openQueries.isEmpty() )
		{
			DataSetQuery query = ( DataSetQuery ) openQueries.elementAt( 0 );
			
			try
			{
				query.close();
			}
			catch (IOException ignore)
			{
			}
			if ( flag != 0 )
			{
				break;
			}
		}
		dataFolder.untrack( this );
	}
	
	public DataElement createDataElement()
	{
		AbstractLogger.getInstance().logMessage(
				154,
				strings[ 0x27 ] );
		
		// Returns a new, unsaved element built by the subclass.
		return newEmptyElement();
	}
	
	public DataElement createDataElement( String inId )
	{
		AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x00 ] )
				.append( inId )
				.append( ')' )
				.toString() );

		// The id is only logged; the element is the same empty one that createDataElement()
		// returns.
		return newEmptyElement();
	}
	
	/**
	 * Builds a blank element for this folder's kind of data.
	 */
	protected abstract DataElement newEmptyElement();
	
	/**
	 * Converts one Datum from a remote listing into an element; DatumIterator calls it per item.
	 */
	protected abstract DataElement elementFromDatum( Datum inDatum );
	
	/**
	 * Deletes by id remotely; remove calls it only for a hard delete of a non-null key.
	 */
	protected abstract void deleteElement( String inId )
	throws Exception;
	
	/**
	 * Folder type number sent with each change and clear request.
	 */
	protected abstract int getFolderType();
	
	/**
	 * Supplies the full element listing for elements.
	 */
	protected abstract DataSetIterator openIterator()
	throws Exception;
	
	/**
	 * Loads a single element; get wraps it with logging and error routing.
	 */
	protected abstract DataElement loadElement( String inId )
	throws InvalidElementIDException, Exception;
	
	public DataSetIterator elements()
	throws IOException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				strings[ 0x1A ] );

		try
		{
			final DataSetIterator iterator = openIterator();
			AbstractLogger.getInstance().logMessage(
					154,
					new StringBuffer()
					.append( strings[ 0x1B ] )
					.append( iterator )
					.toString() );
			return iterator;
		}
		catch ( Throwable ex )
		{
			// Any failure from openIterator, even a checked one, goes to handleError rather than
			// straight to the caller.
			handleError( ex );
		}
		return null;
	}

	public DataElement get( String inId )
	throws InvalidElementIDException, IOException
	{
		AbstractLogger.getInstance().logMessage(
				154,
				new StringBuffer()
				.append( strings[ 0x05 ] )
				.append( inId )
				.append( ')' )
				.toString() );

		try
		{
			// An InvalidElementIDException thrown here is also caught below and passed to
			// handleError.
			final DataElement element = loadElement( inId );
			AbstractLogger.getInstance().logMessage(
					154,
					new StringBuffer()
					.append( strings[ 0x05 ] )
					.append( inId )
					.append( strings[ 0x04 ] )
					.append( element )
					.toString() );
			return element;
		}
		catch ( Throwable ex )
		{
			handleError( ex );
		}
		return null;
	}

	/**
	 * Passes deleted ids through unchanged; it holds no resources of its own.
	 */
	private class DeletedIdIterator implements DataSetIterator
	{
		private Iterator iterator;
		
		DeletedIdIterator( Iterator inIterator )
		{
			iterator = inIterator;
		}

		public Object next()
		throws IOException
		{
			return iterator.next();
		}

		public boolean hasNext()
		throws IOException
		{
			return iterator.hasNext();
		}

		public void close()
		{
			//  Nothing to release.
		}
	}

	/**
	 * Iterator that turns each Datum into a data element.
	 */
	protected class DatumIterator implements DataSetIterator
	{
		private Iterator iterator;
		/**
		 * Tag used when logging a failed conversion in next.
		 */
		private static String logTag = decode( toChars( "" ) );
		
		DatumIterator( Iterator inIterator )
		{
			iterator = inIterator;
		}

		/* (non-Javadoc)
		 * @see com.calmezo.io.datastore.DataSetIterator#next()
		 */
		public Object next()
		throws IOException
		{
			try
			{
				// Converts on demand, so a bad Datum fails only at its own position. The failure
				// is logged and wrapped to fit the IOException signature.
				final Datum datum = ( Datum ) iterator.next();
				return elementFromDatum( datum );
			}
			catch ( Throwable ex )
			{
				LogFacade.logAt(154, 0, logTag, ex);
				throw new WrappedIOException( ex );
			}
		}

		/* (non-Javadoc)
		 * @see com.calmezo.io.datastore.DataSetIterator#hasNext()
		 */
		public boolean hasNext()
		throws IOException
		{
			// Checks only the underlying iterator; no conversion happens here.
			return iterator.hasNext();
		}

		/* (non-Javadoc)
		 * @see com.calmezo.io.datastore.DataSetIterator#close()
		 * Nothing to release.
		 */
		public void close()
		{
		}

		private static char[] toChars( String s )
		{
			// An input of length one has its single char XORed with the key that decode uses at
			// index-mod-5 position 4, before decode applies its own key.
			char[] chars = s.toCharArray();
			if ( chars.length < 2 )
			{
				chars[ 0 ] ^= 0x001b;
			}
			return chars;
		}

		// Decodes an XOR-obfuscated string constant.
		private static String decode( char[] chars )
		{
			// XORs each char in place with one of five keys picked by index mod 5, so index 7 uses
			// the index-2 key. The interned result lets equal strings share one instance.
			final int len = chars.length;
			for ( int i = 0; i < len; i++ )
			{
				int key;
				switch ( i % 5 )
				{
				case 0:
					key = 0x0024;
					break;
				case 1:
					key = 0x0035;
					break;
				case 2:
					key = 0x000A;
					break;
				case 3:
					key = 0x006D;
					break;
				default:
					key = 0x001B;
				}
				chars[ i ] ^= key;
			}
			return new String( chars ).intern();
		}
		
	}
	private static char[] toChars( String s )
	{
		// Same length-one handling as the inner toChars, using this class's position-4 key.
		char[] chars = s.toCharArray();
		if ( chars.length < 2 )
		{
			chars[ 0 ] ^= 0x006a;
		}
		return chars;
	}
	
	// Decodes an XOR-obfuscated string constant.
	private static String decode( char[] chars )
	{
		// Same five-key cycle as the inner decode, with this class's keys, applied in place to the
		// array toChars returned.
		final int len = chars.length;
		for ( int i = 0; i < len; i++ )
		{
			int key;
			switch ( i % 5 )
			{
			case 0:
				key = 0x0056;
				break;
			case 1:
				key = 0x000E;
				break;
			case 2:
				key = 0x0047;
				break;
			case 3:
				key = 0x0006;
				break;
			default:
				key = 0x006A;
			}
			chars[ i ] ^= key;
		}
		return new String( chars ).intern();
	}
}
