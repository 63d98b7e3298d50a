/*
 * Drops and recreates indexes on CALENDARREMINDERDATUM.rtime and WLISTADDRESS.address with SQL for
 * each database type code. Codes 4 and 0 rebuild both indexes, code 1 rebuilds only the address
 * index, and any other code changes nothing. Each drop comes before its create because the new
 * index reuses the same name.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20040226a implements Patch {

	public void destroy() throws Exception { }

	public void init(ServerContext context) throws Exception {
		context.getLogger().log(1, "Applying Patch 20040226a...");
		if (DatabaseType.getDatabaseTypeCode() == 4) {
			// Code 4 drops an index with ALTER TABLE ... DROP INDEX.
			new SqlQuery("ALTER TABLE CALENDARREMINDERDATUM DROP INDEX IX_CALENDARREMINDERDATUM; ").createQuery().executeQuery2(); 	
			new SqlQuery("CREATE INDEX IX_CALENDARREMINDERDATUM ON CALENDARREMINDERDATUM (rtime);").createQuery().executeQuery2(); 	
			new SqlQuery("ALTER TABLE WLISTADDRESS DROP INDEX IX_WLISTADDRESS; ").createQuery().executeQuery2(); 	
			new SqlQuery("CREATE INDEX IX_WLISTADDRESS ON WLISTADDRESS (address);").createQuery().executeQuery2(); 	
		}

		if (DatabaseType.getDatabaseTypeCode() == 0) { 
			// Code 0 drops by table.index and names the reminder index IX_CALENDARREMINDERTIME,
			// not IX_CALENDARREMINDERDATUM as code 4 does.
			new SqlQuery("DROP INDEX CALENDARREMINDERDATUM.IX_CALENDARREMINDERTIME; ").createQuery().executeQuery2(); 	
			new SqlQuery("CREATE INDEX IX_CALENDARREMINDERTIME ON CALENDARREMINDERDATUM (rtime);").createQuery().executeQuery2(); 	
			new SqlQuery("DROP INDEX WLISTADDRESS.IX_WLISTADDRESS; ").createQuery().executeQuery2();
			new SqlQuery("CREATE INDEX IX_WLISTADDRESS ON WLISTADDRESS (address);").createQuery().executeQuery2();
		}

		if (DatabaseType.getDatabaseTypeCode() == 1) {
			// Code 1 drops by index name alone and leaves the reminder index as it is.
			new SqlQuery("DROP INDEX ix_wlistaddress; ").createQuery().executeQuery2();
			new SqlQuery("CREATE INDEX ix_wlistaddress ON wlistaddress (address);").createQuery().executeQuery2();	
		}
	}
}
