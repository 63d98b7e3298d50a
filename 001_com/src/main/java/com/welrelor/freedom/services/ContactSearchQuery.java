/*
 * Builds the SQL for one page of contacts under a parent whose first or last name matches a
 * pattern, sorted on a caller-chosen column in either direction. The paging values come from the
 * five-argument constructor. Code 0 writes them into the statement text, and codes 1, 2 and 4 bind
 * them as placeholders. Each returned row carries the DATUM and CONTACTDATUM columns and is turned
 * into an object by the DatumFactory loader.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.persistency.RecordLoader;

/**
 * Returns a paginated set of ContactData
 */
class ContactSearchQuery extends SqlBatchBase {
	/**
	 * Number of leading matches to skip, for example 20 to start at the 21st contact; it is zero
	 * if the three-argument constructor is used alone.
	 */
	private int skipCount;
	private int limitCount;
	private boolean ascending;
	/**
	 * Spliced into the SQL after "MD.", so it must name a column of CONTACTDATUM.
	 */
	private String orderColumn;

	protected String createStatement() {
		switch (DatabaseType.getDatabaseTypeCode()) {
			// pages by excluding the first rows with a nested TOP query
			case 0:
				// Code 0 excludes the first skipCount matching IDs, sorted the same way, then
				// takes limitCount rows from the rest: with start 20 and navSize 10 it returns
				// matches 21 to 30. Parent and patterns are bound twice, inner query first, six
				// placeholders in all.
				return
						"SELECT TOP "+limitCount+" D.*, MD.* "
							+ "FROM CONTACTDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID "
							+ "WHERE MD.ID NOT IN ("
							+ "SELECT TOP "+skipCount+" D1.ID "
							+ "FROM CONTACTDATUM AS MD1 JOIN DATUM AS D1 ON MD1.ID=D1.ID "
							+ "WHERE D1.IDparent=? AND (MD1.first LIKE ? OR MD1.last LIKE ?) "
							+ "ORDER BY MD1."+orderColumn+(ascending ? " ASC" : " DESC")+") AND D.IDparent=? AND (MD.first LIKE ? OR MD.last LIKE ?) "
							+ "ORDER BY MD."+orderColumn+(ascending ? " ASC" : " DESC");

			// Bind order is parent, the two patterns, then LIMIT and OFFSET as the fourth and
			// fifth parameters.
			case 1:
				return "SELECT D.*, MD.* "
							+ "FROM CONTACTDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID "
							+ "WHERE D.IDparent=? AND (MD.first ILIKE ? OR MD.last ILIKE ?) "
							+ "ORDER BY MD."+orderColumn+(ascending ? " ASC" : " DESC")+" LIMIT ? OFFSET ?";

			// limit and offset are given right after SELECT
			case 2:
				// The two paging placeholders come before the WHERE clause, so they are bound
				// before the parent and the patterns.
				return "SELECT LIMIT ? ? D.*, MD.* "
							+ "FROM CONTACTDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID "
							+ "WHERE D.IDparent=? AND (MD.first LIKE ? OR MD.last LIKE ?) "
							+ "ORDER BY MD."+orderColumn+(ascending ? " ASC" : " DESC");

			case 3:
				// Sorting on UPPER of the column orders names without regard to case.
				return "SELECT D.*, MD.* "
							+ "FROM CONTACTDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID "
							+ "WHERE D.IDparent=? AND (LOWER(MD.first) LIKE ? OR LOWER(MD.last) LIKE ?) "
							+ "ORDER BY UPPER(MD."+orderColumn+")"+(ascending ? " ASC" : " DESC");

			case 4:
				return "SELECT D.*, MD.* "
							+ "FROM CONTACTDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID "
							+ "WHERE D.IDparent=? AND (MD.first LIKE ? OR MD.last LIKE ?) "
							+ "ORDER BY MD."+orderColumn+(ascending ? " ASC" : " DESC")+" LIMIT ? OFFSET ?";
			default:
				throw new RuntimeException("Illegal db type: "+DatabaseType.getDatabaseTypeCode());
			}
		}

	protected RecordLoader getLoader() throws Exception {
		return DatumFactory.getInstance();
		}

	/**
	 * navSize becomes the page size and start the skip count; start 0 with navSize 25 yields the
	 * first 25 matches.
	 */
	ContactSearchQuery(BlockQuery b, String orderColumn,
											boolean ascending, int navSize, int start) {
		this (b, orderColumn, ascending);
		limitCount = navSize;
		skipCount = start;
		}

	ContactSearchQuery(BlockQuery b, String orderColumn, boolean ascending) {
		this.orderColumn = orderColumn;
		this.ascending = ascending;
		}
	}
