/*
 * Exposes an object's DatumCollection, whose constructor rejects any implementor that is not a
 * PersistentObject.
 */
package com.welrelor.freedom.datum;

public interface HasDatumCollection
{
    DatumCollection getChildren() throws Exception;
}
