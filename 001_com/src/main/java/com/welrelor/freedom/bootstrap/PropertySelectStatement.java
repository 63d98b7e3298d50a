/*
 * Prepared query that reads pvalue from PROPERTIES for the key bound to its single parameter.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.store.SqlUpdateBase;

class PropertySelectStatement extends SqlUpdateBase
{
    protected String createStatement() throws Exception
    {
        return "SELECT pvalue FROM PROPERTIES WHERE pkey=?";
    }
}
