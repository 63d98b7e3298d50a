/*
 * Map of records keyed by the value each record returns from ThrowingSupplier.get(). put rejects
 * any record that cannot be keyed that way, and any caller key that differs from the computed one.
 * Loading, saving and deleting are left to LazyRecordMap.
 */
package com.welrelor.b.dao;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.EntityRecord;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.ThrowingSupplier;
import com.welrelor.util.UncheckedWrapperException;

/**
 * LazyRecordMap keyed by each record's own ThrowingSupplier value. put() checks that
 * <p/>
 * 1. The record can produce a key
 * 2. The calculated key is equal to the key passed to put()
 */

public class ValidatingRecordMap extends LazyRecordMap
{
	public ValidatingRecordMap(RecordFinder inDao, BaseEntity inOwner)
	{
		super(inDao, inOwner);
	}

	/**
	 * A record that does not implement ThrowingSupplier makes this cast throw ClassCastException;
	 * put checks for this first and throws its own RuntimeException instead.
	 */
	protected Object keyOf(Object inRecord) throws Exception
	{
		return ((ThrowingSupplier) inRecord).get();
	}

	public Object put(Object inKey, Object inRecord)
	{
		int originalCount = RecordDao.passCount;
		// The checks run in this order: EntityRecord type, ThrowingSupplier type, key computation,
		// key match; the cache and the DAO are touched only after all of them pass.
		if (!(inRecord instanceof EntityRecord))
		{
			throw new RuntimeException(strings[1]);
		}

		EntityRecord EntityRecord = (EntityRecord) inRecord;

		if (!(EntityRecord instanceof ThrowingSupplier))
		{
			throw new RuntimeException(strings[0]);
		}

		ThrowingSupplier retriever = (ThrowingSupplier) EntityRecord;
		Object keyForRecord;

		try
		{
			keyForRecord = retriever.get();
		}
		catch (Exception e)
		{
			throw new UncheckedWrapperException(e);
		}

		// A null inKey throws NullPointerException here. Example: put("a", r) where r.get()
		// returns "b" throws, while put("b", r) stores r and returns the record that was under
		// "b", or null.
		if (!inKey.equals(keyForRecord))
		{
			throw new RuntimeException(strings[2]);
		}

		Object previous = super.putRecord(EntityRecord);
		if (TNode.enabled) RecordDao.passCount = (originalCount + 1);
		return previous;
	}

	private static char[] toXorChars(String in)
	{
		char[] chars = in.toCharArray();


		if (chars.length < 2)
			chars[(0)] = ((char) (chars[(0)] ^ 0x3));

		return chars;
	}

	private static String decodeString(char[] out)
	{
		int length = out.length;
		for (int i = 0; length > i; i++)
		{
			switch (i % 5)
			{
				case 0:
					out[(i)] = ((char) (out[(i)] ^ 0x6E));
					break;
				case 1:
					out[(i)] = ((char) (out[(i)] ^ 0x25));
					break;
				case 2:
					out[(i)] = ((char) (out[(i)] ^ 0x12));
					break;
				case 3:
					out[(i)] = ((char) (out[(i)] ^ 0x71));
					break;
				default:
					out[(i)] = ((char) (out[(i)] ^ 0x3));
			}
		}


		String converted = new String(out).intern();



		return converted;
	}

	private static String[] strings = new String[]{
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")) };
}
