/*
 * Adds a headers column to MAIL_DATUM_BODY using the syntax and type each database type code
 * needs.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

/**
 * Reflects the new db structure where field headers are added to MAIL_DATUM_BODY
 * 
 */
public class Patch20031122a implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20031122a...");

		switch( DatabaseType.getDatabaseTypeCode() ) {
	    	case 0: {
	    		new SqlQuery("ALTER TABLE MAIL_DATUM_BODY ADD headers ntext").prepare().executeUpdate();
	    		break;
	    	}

	    	// Codes 1, 3 and 4 share the same statement; only code 0 uses ntext and leaves out the
	    	// COLUMN keyword.
	    	case 1: {
	    		new SqlQuery("ALTER TABLE MAIL_DATUM_BODY ADD COLUMN headers text").prepare().executeUpdate();
	    		break;
	    	}

			case 3: {
	    		new SqlQuery("ALTER TABLE MAIL_DATUM_BODY ADD COLUMN headers text").prepare().executeUpdate();
	    		break;
	    	}
	    	case 4: {
	    		new SqlQuery("ALTER TABLE MAIL_DATUM_BODY ADD COLUMN headers text").prepare().executeUpdate();
	    		break;
	    	}

		    // Code 2 and any code without a case throw, so init fails and the table is left as it
		    // was.
		    default: {
		    	throw new Exception("Unknown db type");
			}
		}
    }

}
