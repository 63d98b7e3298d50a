/*
 * Counts DATUM rows under one parent with one type, binding the parent id first and the type
 * second.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.SqlUpdateBase;

class ChildCountQuery extends SqlUpdateBase
{
    protected String createStatement() throws Exception {
        return "SELECT COUNT(*) FROM DATUM WHERE IDparent=? AND TYPE=?";
    }
}
