/*
 * Resolves a path of ids to a Datum owned by the given user: the first id loads the root object,
 * and any later ids are followed as children, with resolve 0 choosing getChildByIdPath and other
 * values getChildByIdPathAt.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.model.LocalizedException;

public class ObjectLookup
{
    public static Datum lookupObject(UserAccount context, long[] path, int resolve) throws Exception
    {
        // An empty path throws ArrayIndexOutOfBoundsException here.
        long id = path[0];
        Datum item = (Datum)DatumFactory.getInstance().loadById(id);

        Datum datum = null;
        // An owner mismatch leaves datum null and gives the same "Object not found" error as a
        // missing child.
        if ((item.getUserContext().equals(context)))
        {
            if (path.length == 1)
                datum = item;
            else if (resolve == 0)
                datum = item.getChildByIdPath(path, 1);
            else
                datum = item.getChildByIdPathAt(path, 1, resolve);
        }
        if (datum == null)
            throw new LocalizedException("Object not found");
        return datum;
    }

    public static Datum lookupObject(UserAccount context, long[] path) throws Exception
    {
        return lookupObject(context, path, 0);
    }
}
