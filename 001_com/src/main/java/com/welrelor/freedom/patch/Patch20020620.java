/*
 * Marks the community named Users as the default. It stores that community's ID in PROPERTIES
 * under DEFAULT COMMUNITY ID, then renames the community to Default. With no such community, it
 * logs that the patch is unnecessary and returns without writing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.LeveledLogger;

import java.sql.ResultSet;

public class Patch20020620 implements Patch
{
	public Patch20020620()
	{
	}

	public void destroy() throws Exception {
	}

	public void init(ServerContext server) throws Exception
	{
        LeveledLogger logger = server.getLogger();

		logger.log(1, "Applying Patch 20020620...");
		//Get ID of community Users
		
		ResultSetQuery query = new SqlUpdate("SELECT ID FROM COMMUNITY WHERE name=?").prepare();
		query.setString(1, "Users");
		ResultSet rs = query.executeQuery2();
		// The result set is closed on this early return as well.
		if (!rs.next()) {
            logger.log(1, "Patch 20020620 not necessary");
            rs.close();
			return;
        }

		// Only the first row is read. If several communities share the name, one ID is stored but
		// all of them are renamed.
		long id = rs.getLong(1);
		rs.close();

		//Add to properties
		UpdateQuery uq = new SqlQuery("INSERT INTO PROPERTIES VALUES (?,?)").prepareUpdate();
		uq.setString(1, "DEFAULT COMMUNITY ID");
		// The ID is stored as decimal text; for example, 42 becomes "42".
		uq.setString(2, Long.toString(id)); 
		uq.executeUpdate();

		//Change name of community to 'Default'
		new SqlQuery("UPDATE COMMUNITY set name='Default' where name='Users'").prepareUpdate().executeUpdate();
	}
}
