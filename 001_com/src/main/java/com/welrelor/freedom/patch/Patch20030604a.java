/*
 * Moves every USERS row with UTYPE 0 to UTYPE 1 in one statement; running it again changes
 * nothing, since no row with UTYPE 0 is left.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;

/**
 * Changes the users of type 0 to type 1
 * 
 */
public class Patch20030604a implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20030604a...");

		new SqlQuery("UPDATE USERS SET UTYPE=1 WHERE UTYPE=0").prepare().executeUpdate();
    }

}
