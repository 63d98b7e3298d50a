/*
 * Replaces USERS.utype with a userclass column. It maps utype 2 to 88, 3 to 87 and 1 to 89, then
 * drops utype. Along the way a static flag records whether any user had a utype other than 1, and
 * Patch20031004b reads that flag.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.freedom.support.DatabaseType;

import java.sql.ResultSet;

/**
 * Replaces the utype column of the USERS table by the userclass column
 * 
 */
public class Patch20031004 implements Patch {

	/**
	 * Static, so Patch20031004b only sees true when this patch ran in the same JVM; otherwise it
	 * keeps its default of false.
	 */
	static boolean createUserClasses = false;
	static final long USERCLASS_RESTRICTED_ID = 87L;
	static final long USERCLASS_GUEST_ID = 88L;

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20031004...");

		// add new userclass column, fill it from utype, delete old column
		
		 if( DatabaseType.getDatabaseTypeCode() == 0 ) {	   
				new SqlQuery("ALTER TABLE USERS ADD userclass BIGINT").prepare().executeUpdate();
		 } else {
		     new SqlQuery("ALTER TABLE USERS ADD COLUMN userclass BIGINT").prepare().executeUpdate();
		 }
		
		 // The loop body runs at most once because of the break; it only tests whether any such
		 // row exists.
		 ResultSet results = new SqlUpdate( "SELECT * FROM USERS WHERE utype!=1" ).prepare().executeQuery();
		 while( results.next() ) {
		
		    createUserClasses = true;
		      
       		new SqlQuery("UPDATE USERS SET userclass=88 WHERE utype=2").prepare().executeUpdate();
		    new SqlQuery("UPDATE USERS SET userclass=87 WHERE utype=3").prepare().executeUpdate();
	
		    break;
		 }
		 
		 results.close();

		 new SqlQuery("UPDATE USERS SET userclass=89 WHERE utype=1").prepare().executeUpdate();
		 
		 // utype is dropped last because every update above selects on it.
		 new SqlQuery("ALTER TABLE USERS DROP COLUMN utype").prepare().executeUpdate();

    }

}
