/*
 * Adds an INT patchstate column to USERS; database type code 0 uses ADD without the COLUMN
 * keyword, and every other code uses ADD COLUMN.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

/**
 * Adds the patchstate column to the USERS table
 * 
 */
public class Patch20031223a implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20031223a...");

		if( DatabaseType.getDatabaseTypeCode() == 0 ) {	   
    	    new SqlQuery("ALTER TABLE USERS ADD patchstate INT").prepare().executeUpdate();
		} else {
	        // No code is rejected here: anything other than 0 takes this branch.
	        new SqlQuery("ALTER TABLE USERS ADD COLUMN patchstate INT").prepare().executeUpdate();
		}

     }
}
