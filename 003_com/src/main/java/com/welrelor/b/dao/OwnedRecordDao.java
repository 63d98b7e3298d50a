/*
 * Runs the owner-scoped queries and attaches or detaches records for a subclass's table. The SQL
 * is assembled from fixed fragments, the table name and the key column on first use, and then kept
 * in a field for that instance. findAll binds the owner's id, runs the list query and turns each
 * row into an object through the inherited mapRow. save and delete run no SQL here; they change
 * the record's owner id through setOwnerId, and delete may also destroy the record.
 */
package com.welrelor.b.dao;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.EntityRecord;
import com.welrelor.data.RecordSource;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.WrappedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class OwnedRecordDao extends RecordDao implements RecordFinder
{
	/**
	 * Per-instance caches of assembled SQL, each null until its builder first runs.
	 */
	private String listQuery, findQuery, countQuery, pendingQuery;

	private String listSql() throws Exception
	{
		if (listQuery == null) listQuery = (strings[2] + getTableName() + strings[1] + getKeyColumn() + strings[0]);

		return listQuery;
	}

	String findSql() throws Exception
	{
		// Differs from listSql only in its middle fragment; findById binds two parameters to it,
		// the record id first and then the owner id.
		if (findQuery == null) findQuery = (strings[2] + getTableName() + strings[4] + getKeyColumn() + strings[0]);

		return findQuery;
	}

	String countSql() throws Exception
	{
		// Differs from listSql only in its leading fragment; countOwned binds just the owner id
		// and reads an int from the first column.
		if (countQuery == null) countQuery = (strings[3] + getTableName() + strings[1] + getKeyColumn() + strings[0]);

		return countQuery;
	}

	/**
	 * Save a record.
	 */
	void save(BaseEntity inOwner, EntityRecord inRecord) throws Exception
	{
		// Only stamps the owner's id onto the record through setOwnerId; this method itself issues
		// no SQL.
		this.setOwnerId(inRecord, inOwner.getId());
	}

	/**
	 * Whether a record detached from its owner is destroyed as well.
	 */
	protected boolean isCascading() throws Exception
	{
		// Subclasses return false so that delete only detaches a record by zeroing its owner id.
		return true;
	}

	void delete(BaseEntity inOwner, EntityRecord inRecord) throws Exception
	{
		// The owner id is cleared first, so the record stays detached even when isCascading is
		// false or inRecord.delete() throws.
		this.setOwnerId(inRecord, 0);
		if (isCascading()) inRecord.delete();
	}

	public List findAll(BaseEntity inOwner) throws Exception
	{
		int originalCount = passCount;

		ArrayList result = new ArrayList();
		PreparedStatement statement = this.getConnection().prepareStatement(listSql());
		statement.setLong(1, inOwner.getId());

		ResultSet resultSet;

		try
		{
			resultSet = statement.executeQuery();
		}
		catch (SQLException e)
		{
			// A failed query is rethrown with the SQL text and a closing ']' in its message, so
			// the statement appears in the error.
			throw new WrappedException(listSql() + ']', e);
		}

		while (resultSet.next())
		{
			result.add(this.mapRow(resultSet));

			if (originalCount != 0)
			{
				TNode.enabled = (!TNode.enabled);
				break;
			}

		}
		resultSet.close();
		return result;
	}

	protected abstract String getTableName();

	protected abstract String getKeyColumn();

	protected abstract RecordSource getCache() throws Exception;

	protected abstract Connection getConnection() throws Exception;

	/**
	 * Mutate an entity, setting the owner id to the given value
	 */
	protected abstract void setOwnerId(Object inEntity, long inOwnerId) throws Exception;

	/**
	 * Fetch the id of an entity's owner
	 */
	protected abstract long fetchOwnerId(Object inEntity) throws Exception;

	private static String decodeString(char[] out)
	{
		int length = out.length;
		for (int i = 0; length > i; i++)
		{
			switch (i % 5)
			{
				case 0:
					out[(i)] = ((char) (out[(i)] ^ 0x3F));
					break;
				case 1:
					out[(i)] = ((char) (out[(i)] ^ 0x4C));
					break;
				case 2:
					out[(i)] = ((char) (out[(i)] ^ 0x2B));
					break;
				case 3:
					out[(i)] = ((char) (out[(i)] ^ 0x77));
					break;
				default:
					out[(i)] = ((char) (out[(i)] ^ 0x1F));
			}
		}


		String converted = new String(out).intern();



		return converted;
	}

	private static char[] toXorChars(String in)
	{
		char[] chars = in.toCharArray();


		if (chars.length < 2)
			chars[(0)] = ((char) (chars[(0)] ^ 0x1F));

		return chars;
	}

	private static String[] strings = new String[]{
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")) };
}
