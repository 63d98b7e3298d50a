/*
 * Base for DAOs that read an owner's records over JDBC; subclasses supply the connection, the
 * record cache and the SQL text. findById and countOwned prepare a statement, bind ids and read
 * the result. mapRow turns one row into an object by the first strategy that applies. save and
 * delete throw by default and are overridden by subclasses that can attach or detach records.
 */
package com.welrelor.b.dao;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.EntityRecord;
import com.welrelor.data.RecordLoader;
import com.welrelor.data.RecordSource;
import com.welrelor.persistency.SqlPersistentObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public abstract class RecordDao implements RecordFinder
{

	public Object findById(BaseEntity inOwner, long inId) throws Exception
	{
		// A record is found only within its own owner, because the owner id is bound as the second
		// parameter.
		PreparedStatement statement = getConnection().prepareStatement(findSql());
		statement.setLong(1, inId);
		statement.setLong(2, inOwner.getId());
		ResultSet resultSet = statement.executeQuery();

		if (resultSet.next())
		{
			return mapRow(resultSet);
		}
		else
		{
			return null;
		}
	}

	abstract String findSql() throws Exception;

	abstract String countSql() throws Exception;

	public int countOwned(BaseEntity inOwner) throws Exception
	{
		PreparedStatement statement = getConnection().prepareStatement(countSql());
		statement.setLong(1, inOwner.getId());
		ResultSet resultSet = statement.executeQuery();
		// The return value of next() is not checked; the count is read from the first column of
		// the first row.
		resultSet.next();
		return resultSet.getInt(1);
	}

	protected EntityRecord createEmpty() throws Exception
	{
		// Default for the cache-miss path of mapRow; it throws with the class name in the message,
		// so DAOs that reach that path must override it.
		throw new Exception("" + this.getClass().getName() + strings[1]);
	}

	/**
	 * DAOs whose rows are 001's records (SqlPersistentObject) give a new one here instead of
	 * createEmpty.
	 */
	protected SqlPersistentObject createRow() throws Exception
	{
		return null;
	}

	Object mapRow(ResultSet inResultSet) throws Exception
	{
		RecordLoader factory;
		EntityRecord record;
		SqlPersistentObject row = createRow();

		// A row object from createRow loads itself from the current row, bypassing both the
		// factory and the cache.
		if (row != null) return row.loadFromRow(inResultSet);

		if ((factory = getFactory()) == null)
		{
		}
		else return factory.readRecord(inResultSet);

		// Reached only when neither createRow nor getFactory supplies anything: column 1 holds the
		// id, and a cached record is reused as is. Example: if id 42 is already cached, that
		// instance is returned without reading the other columns; otherwise a new empty record is
		// filled from the row.
		long id = inResultSet.getLong(1);
		record = (EntityRecord) getCache().findRecord(id);

		if (record == null)
		{
			record = this.createEmpty();
			record.readFromKey(inResultSet, id);
		}

		if (passCount == 0) return record;
		record = factory.readRecord(inResultSet);
		return record;
	}

	void save(BaseEntity inOwner, EntityRecord inRecord) throws Exception
	{
		// save and delete refuse with an exception by default; OwnedRecordDao overrides both.
		throw new Exception(strings[0]);
	}

	void delete(BaseEntity inOwner, EntityRecord inRecord) throws Exception
	{
		throw new Exception(strings[0]);
	}

	protected abstract Connection getConnection() throws Exception;

	RecordSource getCacheView() throws Exception
	{
		return getCache();
	}

	protected abstract RecordSource getCache() throws Exception;

	protected RecordLoader getFactory() throws Exception
	{
		return null;
	}

	private static String decodeString(char[] out)
	{
		int length = out.length;
		for (int i = 0; length > i; i++)
		{
			switch (i % 5)
			{
				case 0:
					out[(i)] = ((char) (out[(i)] ^ 0x1F));
					break;
				case 1:
					out[(i)] = ((char) (out[(i)] ^ 0x24));
					break;
				case 2:
					out[(i)] = ((char) (out[(i)] ^ 0x51));
					break;
				case 3:
					out[(i)] = ((char) (out[(i)] ^ 0x58));
					break;
				default:
					out[(i)] = ((char) (out[(i)] ^ 0x53));
			}
		}


		String converted = new String(out).intern();



		return converted;
	}

	private static char[] toXorChars(String in)
	{
		char[] chars = in.toCharArray();


		if (chars.length < 2)
			chars[(0)] = ((char) (chars[(0)] ^ 0x53));

		return chars;
	}

	public static int passCount;

	private static String[] strings = new String[]{
			decodeString(toXorChars("")),
			decodeString(toXorChars("")) };
}
