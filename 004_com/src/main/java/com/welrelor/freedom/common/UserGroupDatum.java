/*
 * A named Datum that never reports itself as a folder.
 */
package com.welrelor.freedom.common;

public class UserGroupDatum extends Datum
{

    public UserGroupDatum ( String name )
    {
        super ( name );
    }

    public boolean isFolder()
    {
        return false;
    }

}
