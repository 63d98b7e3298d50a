/*
 * Builds each row's record by reflection from one fixed class, ignoring the row index; the class
 * must be a Record with an accessible no-argument constructor.
 */
package com.welrelor.freedom.sql;

import com.welrelor.data.Record;

class ClassRowMapper extends RowMapper {
    Class type;

    ClassRowMapper(Class clazz) {
        type = clazz;
    }

    @Override
    public Record createRecord(int i) throws Exception {
        return (Record) type.newInstance();
    }
}
