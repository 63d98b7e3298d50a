package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlQueryBase;

class MessageBodyInsertQuery extends SqlQueryBase
{
    /**
     * Returns the SQL statement for this query.
     * @return the SQL query statement
     * @throws Exception if an error occurs
     */
    protected String createStatement() throws Exception
    {
        // Positional insert: the values must follow the table's column order.
        return "INSERT INTO MESSAGE_DATUM_BODY VALUES(?,?,?)";
    }
}
