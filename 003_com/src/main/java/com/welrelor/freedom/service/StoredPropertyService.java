/*
 * Reads and writes named string properties through three SQL statements whose text comes from the
 * string table: a select, an insert and an update. init builds the statements and then reads one
 * stored property into UserService.instanceId before registering the service, so the select has to
 * work at startup. setStoredProperty reads first, inserts when no row is found and otherwise
 * updates, which keeps it keyed on the attribute name. Each access sets the host state first, to 1
 * for reads and 2 for writes.
 */
package com.welrelor.freedom.service;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.LongEncoder;

import java.sql.ResultSet;

public class StoredPropertyService implements Service {

    public static final String serviceName = unscramble(toScrambled(""));

    public static StoredPropertyService instance;


    ServerContext host;

    SqlStatement selectQuery;

    NamedStatement updateQuery;

    NamedStatement insertQuery;


    public String getServiceName() {
        return serviceName;
    }


    public void init( ServerContext host ) throws Exception {

        instance = this;
        this.host = host;
        selectQuery = new SqlStatement( strings[ 0 ] );

        insertQuery = new NamedStatement( strings[ 2 ] );

        updateQuery = new NamedStatement( strings[ 1 ] );

        // This runs before registerHandler, so an exception from the query ends init with the
        // service unregistered. The key is built by LongEncoder from a fixed number.
        UserService.instanceId = getStoredProperty( LongEncoder.encodeDefault( 4611686018615174593L ) );

        host.registerHandler( serviceName, this );
    }


    public void destroy() throws Exception {}


    /**
     * Returns the first column of the first matching row, or null when no row matches. Any further
     * rows are ignored.
     */
    public String getStoredProperty( String attributeName ) throws Exception {

        host.setState( 1 );

        ResultSetQuery stmt = selectQuery.prepare();

        stmt.setString( 1, attributeName );

        ResultSet rs = stmt.executeQuery2();

        if ( rs.next() ) {

            return rs.getString( 1 );
        }

        return null;
    }


    public void setStoredProperty( String attributeName, String attributeValue ) throws Exception {

        host.setState( 2 );

        // Deciding between insert and update depends on this lookup returning null only when no
        // row exists for the name.
        if ( getStoredProperty( attributeName ) == null ) {

            UpdateBinding insertStmt = insertQuery.prepare();

            insertStmt.setString( 1, attributeName );

            insertStmt.setString( 2, attributeValue );

            insertStmt.executeUpdate2();

            return;
        }

        UpdateBinding updateStmt = updateQuery.prepare();

        // The update binds the value first and the name second, while the insert binds the name
        // first. Each order has to match the placeholders in its statement text.
        updateStmt.setString( 1, attributeValue );

        updateStmt.setString( 2, attributeName );

        updateStmt.executeUpdate2();
    }


    /**
     * The masks by index mod 5 are 47, 64, 80, 14 and 95. For example, index 6 gives 6 % 5 = 1 and
     * mask 64. The array is changed in place, and the result is interned.
     */
    private static String unscramble(char[] array) {

        int mask;

        for ( int i = 0, max = array.length; i < max; ++i ) {

            switch ( i % 5 ) {

                case 0:
                    mask = 47;
                    break;

                case 1:
                    mask = 64;
                    break;

                case 2:
                    mask = 80;
                    break;

                case 3:
                    mask = 14;
                    break;

                default:
                    mask = 95;
                    break;
            }

            array[ i ] = ( char ) ( array[ i ] ^ mask );
        }

        return ( new String( array ) ).intern();
    }


    /**
     * Only single-character input is pre-XORed, with 95.
     */
    private static char[] toScrambled( String input ) {

        char[] array = input.toCharArray();

        if ( array.length < 2 ) {

            array[ 0 ] = ( char ) ( array[ 0 ] ^ 95 );
        }

        return array;
    }


    /**
     * Index 0 is the select statement, 1 the update and 2 the insert.
     */
    private static String[] strings;

    static {

        strings = new String[]
                {
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ) };
    }
}
