/*
 * Holds a calendar reminder tree item (type code 23, parent type code 9) whose one extra field is
 * a time in milliseconds. bindValues and readColumns both call the superclass first and then
 * handle the time, so the time sits after the inherited columns in both directions; describe logs
 * its column name in that same position. getTime calls ensureLoaded before it reads the field, and
 * setTime calls markDirty after it writes it.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.CalendarReminderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.user.UserAccount;

public class CalendarReminder extends com.welrelor.freedom.attachments.TreeItem {
    @Override
    protected int getParentTypeId() {
        return 9;
    }

    @Override
    protected void bindValues(ParamSetter prms) throws Exception {
        super.bindValues(prms);
        // Bound after the inherited parameters; readColumns must read it at the same position.
        prms.setTimestamp(this.time);
    }

    @Override
    protected void readColumns(RowReader rrdr) throws Exception {
        super.readColumns(rrdr);
        this.time = rrdr.readTimeMillis();
    }

    @Override
    protected void describe(MessageSink print) {
        super.describe(print);
        print.log(CalendarReminder.columnName);
    }

    @Override
    protected TableMetadata createPlan() {
        return tableMetadata;
    }

    @Override
    protected int getTypeCode() {
        return 23;
    }

    @Override
    public String getTableName() {
        return TYPE_NAME;
    }

    public long getTime() {
        // ensureLoaded runs first so the field is read only after any pending load.
        this.ensureLoaded();
        return this.time;
    }

    public void setTime(long t) {
        this.time = t;
        this.markDirty();
    }

    public CalendarReminder() throws Exception {
    }

    public CalendarReminder(CalendarReminderDatum crd, UserAccount ac) throws Exception {
        super(crd, ac);
        // Goes through setTime, so a reminder built from a datum starts out marked dirty.
        this.setTime(crd.getTime());
    }

    @Override
    public Datum buildDatum(UserAccount user, ServerContext ctx) throws Exception {
        // Only the time is copied; no id is set, unlike the folders' buildDatum.
        CalendarReminderDatum calendarReminder = new CalendarReminderDatum(this.getTime());
        return calendarReminder;
    }

    private static char[] toXorChars(String s1) {
        char[] arc = s1.toCharArray();
        // Only a one-character input is changed here; longer input reaches decode unchanged.
        if (arc.length < 2) {
            arc[0] = (char)(arc[0] ^ 21);
        }
        return arc;
    }

    // XOR-decodes an obfuscated string constant with a five-character key
    private static String decode(char[] arc) {
        int i = 0;
        int n = arc.length;
        while (i < n) {
            int key;
            // The key repeats every five positions, for example index 7 uses key 92 because 7 % 5
            // is 2.
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 21;
                    break;
            }
            arc[i] = (char)(arc[i] ^ key);
            ++i;
        }
        // Interned so that equal decoded constants share one String instance.
        return new String(arc).intern();
    }

    public static final String TYPE_NAME;
    private static TableMetadata tableMetadata;
    private long time;
    private static String columnName;
    static {
        TYPE_NAME = CalendarReminder.decode(CalendarReminder.toXorChars(""));
        tableMetadata = new TableMetadata();
        columnName = CalendarReminder.decode(CalendarReminder.toXorChars(""));
    }
}
