/*
 * Runs one page of a contact search limited to a company, binding the filter twice, with the
 * parameter order and paging style chosen by the DatabaseType code. Code 0 builds a new
 * ContactSearchQuery on each call with page size and offset given to it, while the other codes
 * reuse queries prebuilt in the constructor for each name and variant. An unknown code throws.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.query.Query;

import java.util.List;

class BlockQuery
{
	String names[];
	/**
	 * Indexed by position in names and then by VARIANT_DEFAULT or VARIANT_LOWERCASE; it stays null
	 * for type code 0.
	 */
	private ContactSearchQuery queries[][];

	public final static int VARIANT_DEFAULT = 0;
	public final static int VARIANT_LOWERCASE = 1;

	public List getBlock(int idx, int variant, long companyId, int offset, int ps, String filter) throws Exception
	{
		Query query;

		int pos = 1;

		switch( DatabaseType.getDatabaseTypeCode() )
		{
			case 0:
			{
				// Built on each call because ps and offset go into this query; it takes six
				// parameters, company and filter twice each.
				query = new ContactSearchQuery(this, names[idx], variant == VARIANT_LOWERCASE, ps, offset).createIndexedQuery(1);
				query.setLong(pos++, companyId);
				query.setString(pos++, filter);
				query.setString(pos++, filter);
				query.setLong(pos++, companyId);
				query.setString(pos++, filter);
				query.setString(pos++, filter);
				break;
			}
			case 1:
			case 4:
			{
				query = queries[idx][variant].createIndexedQuery(1);
				query.setLong(pos++, companyId);
				query.setString(pos++, filter);
				query.setString(pos++, filter);
				// Here page size and offset are bound after the filters, so the page is cut by the
				// SQL itself.
				query.setInt( pos++, ps );
				query.setInt( pos++, offset );
				break;
			}
			case 2:
			{
				query = queries[idx][variant].createIndexedQuery(1);
				// This code expects offset and page size first, before company and filters.
				query.setInt( pos++, offset );
				query.setInt( pos++, ps );
				query.setLong(pos++, companyId);
				query.setString(pos++, filter);
				query.setString(pos++, filter);
				break;
			}
			case 3:
			{
				// The filter is lowercased here and not in the SQL.
				String lowercasefilter = filter.toLowerCase();

				query = queries[idx][variant].createIndexedQuery(1);

				query.setLong(pos++, companyId);
				query.setString(pos++, lowercasefilter);
				query.setString(pos++, lowercasefilter);
				break;
			}
			default:
			{
				throw new Exception("DbType invalid: " + DatabaseType.getDatabaseTypeCode());
			}
		}

		// Only code 3 pages through list(offset, ps); the other codes already bound the paging
		// into the query, so all() returns just the page.
		if(DatabaseType.getDatabaseTypeCode() == 3)
			return query.list(offset, ps);
		else return query.all();
	}

	/**
	 * Prebuilds a default and a lowercase query for each name, except for type code 0, which
	 * builds queries per call.
	 */
	public BlockQuery(ContactService parent, String names[])
	{
		this.names = names;
		if(DatabaseType.getDatabaseTypeCode() != 0)
		{
			this.queries = new ContactSearchQuery[names.length][2];
			for(int i=0; i<names.length; i++)
			{
				this.queries[i][VARIANT_DEFAULT] = new ContactSearchQuery(this, names[i], false);
				this.queries[i][VARIANT_LOWERCASE] = new ContactSearchQuery(this, names[i], true);
			}
		}
	}
}
