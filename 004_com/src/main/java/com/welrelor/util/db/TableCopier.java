/*
 * Copies rows of one table from a source database into a destination database. Command-line
 * parameters name two connection property files and supply two numbers: one is appended to the
 * source query text, the other replaces the fourth column's value. The constructor reads the
 * table's column metadata from the source and builds the destination statement text from it. It
 * then runs the source query and binds each row's values by position before executing and
 * committing.
 */
package com.welrelor.util.db;

import com.welrelor.util.CommandLineParameters;
import com.welrelor.util.FileProperties;
import com.welrelor.util.Parameters;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

class TableCopier {


    private static final String[] messages = new String[] {
        decode(toChars("")),    //0
        decode(toChars("")),    //1
        decode(toChars("")),    //2
        decode(toChars("")),    //3
        decode(toChars("")),    //4
        decode(toChars("")),    //5
        decode(toChars("")),    //6
        decode(toChars("")),    //7
        decode(toChars("")),    //8
        decode(toChars("")),    //9
        decode(toChars("")),    //10
        decode(toChars("")),    //11
        decode(toChars("")),    //12
        };

    /**
     * Keeps one column's SQL type so each bound value, including nulls, is given the type the
     * source metadata reported for that position.
     */
    private class ColumnInfo {
        int sqlType;
        String columnName;
    }


    /**
     * Any exception is only printed, so rows already committed stay in the destination when a
     * later row fails.
     */
    TableCopier(String[] args) {
        try {
            Parameters config = new CommandLineParameters(args);
            ConnectionConfig srcConfig = new ConnectionConfig(new FileProperties(config.getValue(messages[7])));
            ConnectionConfig dstConfig = new ConnectionConfig(new FileProperties(config.getValue(messages[2])));
            long querySuffix = config.getLong(messages[4]);
            long column4Value = config.getLong(messages[5]);
            Connection src = srcConfig.connect();
            Connection dst = dstConfig.connect();
            DatabaseMetaData dmd = src.getMetaData();
            ResultSet columns = dmd.getColumns(null, null, messages[6], null);
            int cColumns = 0;
            ArrayList cols = new ArrayList();
            {
                StringBuffer query = new StringBuffer(messages[1]); 
                // Metadata order decides binding order: the i-th column of the source query is
                // bound with the i-th metadata entry's type.
                while (columns.next()) {
                    ColumnInfo ci = new ColumnInfo();
                    ci.sqlType = columns.getInt(messages[8]);
                    ci.columnName = columns.getString(messages[9]);
                    cols.add(ci); 
                    cColumns++;
                }
                query.append(messages[3]);

                // With three columns the text gets fragment 0 three times, with fragment 12
                // between each pair.
                for (int i=0; i<cColumns; i++) {
                    if (i>0) query.append(messages[12]);
                    query.append(messages[0]);
                }
                query.append(messages[11]);
                // The number is appended in decimal form, so a value of 42 adds "42" to the query
                // text.
                ResultSet dataSource = src.createStatement().executeQuery(new StringBuffer().append(messages[10]).append(querySuffix).toString());
                PreparedStatement ps = dst.prepareStatement(query.toString());
                while (dataSource.next()) {
                    // Clearing before each row keeps a value bound for the previous row from
                    // carrying over.
                    ps.clearParameters();
                    for (int i=1; i<=cColumns; i++) {
                        ColumnInfo ci = (ColumnInfo)cols.get(i-1);
                        Object value = dataSource.getObject(i);
                        if (value==null) ps.setNull(i, ci.sqlType);
                        else {
                            // the fourth column always gets the configured value
                            if (i==4) value = new Long(column4Value);
                            // A null fourth column stays null, because the replacement only
                            // happens in this non-null branch.
                            ps.setObject(i, value, ci.sqlType);
                        }
                    }
                    ps.executeUpdate();
                    // Committing after each row makes every copied row durable on its own rather
                    // than in one transaction.
                    dst.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void main(String[] args) {
        new TableCopier(args);
    }
    private static char[] toChars (String msg) {
        final char[] cmsg = msg.toCharArray();
        if (cmsg.length < 2) cmsg[ 0 ] =(char)(cmsg[ 0 ] ^ 40);
        return cmsg;
    }
    private static String decode(char[] cmsg) {
        final int j = cmsg.length;
        for(int i=0; j>i;++i) cmsg[ i ] =(char)(cmsg[ i ] ^(i % 5 == 0?31: i % 5 == 1? 59:(i % 5 == 2? 49:(i % 5 == 3?90: 40))));
        return new String(cmsg).intern();
    }
}
