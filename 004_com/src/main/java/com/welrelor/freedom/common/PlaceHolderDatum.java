/*
 * A bare Datum named by a path, or by an empty name when no path is given.
 */
package com.welrelor.freedom.common;

public class PlaceHolderDatum extends Datum
{
    public PlaceHolderDatum(String path)
    {
        super(path);
    }

    public PlaceHolderDatum()
    {
        super("");
    }
}
