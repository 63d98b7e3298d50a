/*
 * Adds the param1 and param2 columns to MAILFILTERACTIONDATUM, choosing type and ALTER syntax by
 * database type code. Code 0 uses ntext without the COLUMN keyword, while codes 1, 3 and 4 share
 * identical text-column statements.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

/**
 * Adds the param1 and param2 columns to the MAILFILTERACTIONDATUM table
 * 
 */
public class Patch20031130 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20031130...");

		switch( DatabaseType.getDatabaseTypeCode() ) {
	    	case 0: {
	    		// The two columns are added by separate statements, so a failure on param2 happens
	    		// only after the param1 statement has already run.
	    		new SqlQuery("ALTER TABLE MAILFILTERACTIONDATUM ADD param1 ntext").prepare().executeUpdate();
	    		new SqlQuery("ALTER TABLE MAILFILTERACTIONDATUM ADD param2 ntext").prepare().executeUpdate();
	    		break;
	    	}

	    	case 1: {
	    		new SqlQuery("ALTER TABLE MAILFILTERACTIONDATUM ADD COLUMN param1 text").prepare().executeUpdate();
	    		new SqlQuery("ALTER TABLE MAILFILTERACTIONDATUM ADD COLUMN param2 text").prepare().executeUpdate();
	    		break;
	    	}

			case 3: {
	    		new SqlQuery("ALTER TABLE MAILFILTERACTIONDATUM ADD COLUMN param1 text").prepare().executeUpdate();
	    		new SqlQuery("ALTER TABLE MAILFILTERACTIONDATUM ADD COLUMN param2 text").prepare().executeUpdate();
	    		break;
	    	}
	    	case 4: {
	    		new SqlQuery("ALTER TABLE MAILFILTERACTIONDATUM ADD COLUMN param1 text").prepare().executeUpdate();
	    		new SqlQuery("ALTER TABLE MAILFILTERACTIONDATUM ADD COLUMN param2 text").prepare().executeUpdate();
	    		break;
	    	}

		    // Code 2 and every code without a case throw instead of altering the table.
		    default: {
		    	throw new Exception("Unknown db type");
			}
		}
    }

}
