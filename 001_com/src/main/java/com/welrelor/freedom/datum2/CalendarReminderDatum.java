/*
 * Persists a reminder time as one extra timestamp column on top of the shared Datum record and
 * turns it back into a TimedEntry view. The constructor seeds the time from the entry's serial.
 * The three persistence hooks keep that single field in the same position for declaring, reading
 * and writing.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.TimedEntry;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;

public class CalendarReminderDatum extends Datum {
    /**
     * Shared by every instance and handed out through getMetadata.
     */
    private static TableInfo schema3 = new TableInfo();
    
    private long rtime;   
    
    public TreeNode createView(UserAccount ua, ServerContext server) throws Exception {
        return new TimedEntry(getRtime());
    }    
    
    
    
    public CalendarReminderDatum(TimedEntry n, UserAccount ua) throws Exception {
        super(n, ua);
        // The entry's serial becomes the stored reminder time, so a view built later from getRtime
        // carries the same value.
        setRtime(n.getSerial());
    }
    
    public CalendarReminderDatum() throws Exception {
    }
    
    public void setRtime(long l){
        rtime=l;
        // Flags the record dirty so the new time is written on the next save.
        markModified();
    }
    
    public long getRtime() {
        checkSession();
        return rtime;
    }
    
    protected int getType() {
        return 23;
    }
    public String getTableName2(){
        return "CALENDARREMINDERDATUM";
    }
    protected TableInfo getMetadata(){
        return schema3;
    }
    protected void declareIdField(FieldNameVisitor v) {
        super.declareIdField(v);
        v.addFieldName("rtime");
    }
    protected void checkIdMatches(PersistentReader r) throws Exception {
        super.checkIdMatches(r);
        // Read right after the base fields, the same position declareIdField and writeExtraFields
        // give the column.
        rtime = r.readTimeMillis();
    }
    
    protected void writeExtraFields(PersistentWriter w) throws Exception {
        super.writeExtraFields(w);
        w.writeTimestamp(rtime);
    }      
}
