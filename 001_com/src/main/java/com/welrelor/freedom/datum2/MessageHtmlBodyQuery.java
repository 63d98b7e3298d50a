package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlUpdateBase;

class MessageHtmlBodyQuery extends SqlUpdateBase
{
    /**
     * Returns the SQL statement for this query.
     * @return the SQL query statement
     * @throws Exception if an error occurs
     */
    protected String createStatement() throws Exception
    {
        // The single placeholder is the message record id.
        return "SELECT htmlbody FROM MESSAGE_DATUM_BODY WHERE ID=?";
    }
}
