/*
 * String map whose key and value are one string, stored once per ChildRecord. put("a", "a") works,
 * while put("a", "b") fails before the map changes.
 */
package com.welrelor.freedom.store;

import com.welrelor.persistency.PersistentObject;

public class SelfKeyStringMap
    extends
        PersistentStringMap
{
    ChildRecord createRecord( String key, String value ) throws Exception {
        if ( ! key.equals( value ) ) {
            throw new Exception( "This map assumes that key and value are always the same. Use FStringMap instead." );
        }
        return new ChildRecord( value, session, parent );
    }
    
    public SelfKeyStringMap( String parentId, PersistentObject session ) {
        super( session, new ParentRecord( parentId ) );
    }
}
