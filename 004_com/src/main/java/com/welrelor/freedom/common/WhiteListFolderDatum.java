/*
 * A Datum that reports itself as a folder and adds nothing else.
 */
package com.welrelor.freedom.common;

public class WhiteListFolderDatum extends Datum
{

    public WhiteListFolderDatum ( String name )
    {
        super ( name );
    }

    public boolean isFolder()
    {
        return true;
    }

}
