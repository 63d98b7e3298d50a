/*
 * Counts messages under one parent whose ids have no read-info row under a second parent; the two
 * placeholders are bound in that order.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlUpdateBase;

class UnreadCountStatement extends SqlUpdateBase {

    protected String createStatement() throws Exception {
        return "SELECT COUNT(*) FROM MESSAGEDATUM AS MD " +
        "INNER JOIN DATUM AS D ON MD.ID=D.ID WHERE D." +
        "IDParent" +
        "=? AND D.ID NOT IN ( SELECT pvalue FROM MESSAGEBOARDDATUM_READINFO " +
        "WHERE IDParent=?)";
    }    
}
