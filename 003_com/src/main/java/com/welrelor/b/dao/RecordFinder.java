/*
 * Declares findAll, which returns all records belonging to one owner.
 */
package com.welrelor.b.dao;

import com.welrelor.data.BaseEntity;

import java.util.List;

public interface RecordFinder
{
	public List findAll(BaseEntity inOwner) throws Exception;
}
