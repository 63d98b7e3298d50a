/*
 * Extends Map with putRecord, which stores a record without a caller-supplied key.
 */
package com.welrelor.b.dao;

import com.welrelor.data.EntityRecord;

import java.util.Map;

public interface RecordRegistry extends Map
{
	Object putRecord(EntityRecord inRecord);
}
