/*
 * Prepared insert that adds one PROPERTIES row holding the bound key and the value 'TRUE'.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.store.SqlQueryBase;

class PropertyInsertStatement extends SqlQueryBase
{
    protected String createStatement() throws Exception
    {
        return "INSERT INTO PROPERTIES VALUES (?,'TRUE');";
    }
}
