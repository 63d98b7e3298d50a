/*
 * Renames the match column of MAILFILTERMATCHDATUM to fmatch with the statement each database type
 * code needs; code 2 throws, and a code with no case does nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

/**
 * Renames the match column of the MAILFILTERMATCHDATUM table to fmatch
 * 
 */
public class Patch20030921 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20030921...");

		switch( DatabaseType.getDatabaseTypeCode() ) {
	    	case 0: {
		    	new SqlQuery("EXEC sp_rename 'MAILFILTERMATCHDATUM.match', 'fmatch', 'COLUMN'").prepare().executeUpdate();
		    	break;
	    	}
	
		    case 1: {
		    	new SqlQuery("ALTER TABLE mailfiltermatchdatum RENAME COLUMN match TO fmatch").prepare().executeUpdate();
		    	break;
		    }
	
		    case 2: {
		    	throw new Exception("HypersonicSQL is no longer supported.");
		    }
		    
		    case 3: {
		    	// This path rebuilds the column instead of renaming it. The new column is added,
		    	// filled from the old one, and only then is the old column dropped, so the copy
		    	// must run before the drop or the values are lost.
		    	new SqlQuery("ALTER TABLE MAILFILTERMATCHDATUM ADD COLUMN FMATCH LONGVARCHAR").prepare().executeUpdate();
		    	new SqlQuery("UPDATE MAILFILTERMATCHDATUM SET FMATCH = MATCH").prepare().executeUpdate();
		    	new SqlQuery("ALTER TABLE MAILFILTERMATCHDATUM DROP COLUMN MATCH").prepare().executeUpdate();
		    	break;
		    }
    	}
    }
}
