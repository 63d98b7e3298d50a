/*
 * Adds a creationDate timestamp column to COMMUNITY and fills it from each row's
 * lastStatusChangeDate. The switch only picks the database-specific DDL, and the copy statement
 * after it is shared by the three supported types.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20021026 implements Patch 
{
	public Patch20021026() 
	{
    }

	public void destroy() 
	{
	}

	public void init(ServerContext server) throws Exception 
	{
		server.getLogger().log(1, "Applying Patch 20021026...");

        // HSQLDB requires ADD COLUMN, while SQL Server and PostgreSQL accept ADD alone.
        switch(DatabaseType.getDatabaseTypeCode()) 
        {
        case 0: // SQL Server
            {
                new SqlQuery("ALTER TABLE COMMUNITY ADD creationDate datetime").prepareUpdate().executeUpdate();
                break;
            }
        case 1: // PostgreSQL
            {
                new SqlQuery("ALTER TABLE COMMUNITY ADD creationDate timestamp with time zone").prepareUpdate().executeUpdate();
                break;
            }
        case 2: // HSQLDB
            {
                new SqlQuery("ALTER TABLE COMMUNITY ADD COLUMN creationDate TIMESTAMP").prepareUpdate().executeUpdate();
                break;
            }
        default:
            throw new Exception("Unknown db type");
        }
        
        // This is reached only when a column was added, because an unknown type throws first.
        // Every existing community takes its last status change time as its creation date.
        new SqlQuery("UPDATE COMMUNITY SET creationDate=lastStatusChangeDate").prepareUpdate().executeUpdate();
    }
}
