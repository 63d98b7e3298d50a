/*
 * Renames directory entries of DATUM type 2 from '[User directory]' to 'User directory', the exact
 * folder name Patch20030614 looks up; a second run matches no rows and changes nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;

/**
 * Renames older typos in the database for community directories
 * 
 */
public class Patch20030917 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20030917...");

		new SqlQuery("update DATUM set name='User directory' where type=2 and name='[User directory]'").prepare().executeUpdate();
    }

}
