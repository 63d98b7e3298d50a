package com.welrelor.freedom.common;

/**
 * A runtime error occurred whilst running a SyncML sync.
 */
public class FreedomSyncMLException extends FreedomException
{

    public FreedomSyncMLException(String msgid)
    {
        super(msgid);
    }
}
