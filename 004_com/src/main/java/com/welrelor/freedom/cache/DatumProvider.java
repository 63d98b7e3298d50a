package com.welrelor.freedom.cache;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.user.UserAccount;

/**
 * The DatumProvider interface is the service interface to be called to extract
 * raw data from the system.
 *
 */
public interface DatumProvider
{
    public Datum getDatum(UserAccount story)
        throws Exception;

    public Datum getDatumFiltered(UserAccount story, String[] filters)
        throws Exception;

    /**
     * Attaches one TreePopulator to one path string; the call declares Exception, so registration
     * can fail.
     */
    public void setHandler(String path, TreePopulator handler)
        throws Exception;
}
