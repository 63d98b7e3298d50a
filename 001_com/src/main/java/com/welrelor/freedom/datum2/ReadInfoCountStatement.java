/*
 * Counts the read-info rows under one parent id; MessageBoard uses it on database type 4.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlUpdateBase;

class ReadInfoCountStatement extends SqlUpdateBase {
    
    protected String createStatement() throws Exception {
        return "SELECT COUNT(*) FROM MESSAGEBOARDDATUM_READINFO WHERE IDParent=?";
                
    }    
}
