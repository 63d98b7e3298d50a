/*
 * Adds the epwd column to the USERS table, choosing the column type and ALTER syntax by the
 * database type code.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

/**
 * Adds the epwd column to the USERS table
 * 
 */
public class Patch20030617 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20030617...");

		// Codes 0 and 1 each use their own type and syntax, while codes 2 and 3 run the identical
		// LONGVARCHAR statement.
		switch( DatabaseType.getDatabaseTypeCode() ) {
	    	case 0: {
		    	new SqlQuery("ALTER TABLE USERS ADD epwd [nvarchar] (128)").prepare().executeUpdate();
		    	break;
	    	}
	
		    case 1: {
		    	new SqlQuery("ALTER TABLE users ADD epwd text").prepare().executeUpdate();
		    	break;
		    }
	
		    case 2: {
		    	new SqlQuery("ALTER TABLE USERS ADD COLUMN epwd LONGVARCHAR").prepare().executeUpdate();
		    	break;
		    }
		    
		    case 3: {
		    	new SqlQuery("ALTER TABLE USERS ADD COLUMN epwd LONGVARCHAR").prepare().executeUpdate();
		    	break;
		    }

		    // Any code other than 0 to 3 throws, so init fails before the table is altered.
		    default: {
		    	throw new Exception("Invalid DB type for this patch: " + DatabaseType.getDatabaseTypeCode());
		    }
	
	    }
    }

}
