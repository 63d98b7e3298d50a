/*
 * Stores a calendar reminder as an Item under a type-9 parent, adding one reminder time to the
 * base record. writeValues and onRead append and consume that time after the base fields, so the
 * two must keep the same order. getReminderTime calls onLoad before reading the field,
 * setReminderTime marks the item dirty, and a reminder also counts as dirty when the parent
 * returned by loadParent is dirty.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CalendarReminderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.share.Item;

/**
 * The server-side datum for a calendar reminder.
 * 
 */
public class CalendarReminderSync extends Item {
	
	private long reminderTime;
	private static QueryInfo syncState = new QueryInfo();
	public static final String typeKey = decode(toChars(""));
	
	@Override
	protected int getParentType() {
		return 9;
	}
	@Override
	protected void writeValues(ValueWriter out) throws Exception {
		super.writeValues(out);
		out.writeTime(reminderTime);
	}
	@Override
	protected void onRead(ResultReader in) throws Exception {
		super.onRead(in);
		reminderTime= in.readTime();
	}
	/**
	 * Extra column label that describe adds after the base description, in the slot that
	 * writeValues fills with the reminder time.
	 */
	private static String extraField = decode(toChars(""));
	@Override
	protected void describe(MessageSink out) {
		super.describe(out);
		out.showMessage(extraField);
	}
	@Override
	protected QueryInfo createQueryInfo() {
		return syncState;
	}
	@Override
	protected int schemaVersion() {
		return 23;
	}
	@Override
	public String getTableName() {
		return typeKey;
	}
	public long getReminderTime() {
		onLoad();
		return reminderTime;
	}
	public void setReminderTime(long reminderTime) {
		this.reminderTime = reminderTime;
		markDirty();
	}
	public CalendarReminderSync() throws Exception {
		super();
	}
	public CalendarReminderSync(CalendarReminderDatum event,
		UserAccount context) throws Exception {
		super(event, context);
		// Goes through the setter rather than the field, so a reminder built from a datum starts
		// out marked dirty.
		setReminderTime(event.getTime());
	}
	@Override
	public Datum createDatum(UserAccount context, ServerContext itemContext) throws Exception {
		CalendarReminderDatum event = new CalendarReminderDatum(getReminderTime());
		return event;
	}
	@Override
	public boolean isDirty() throws Exception {
		// loadParent is called once for the null check and again for isDirty, so a reminder with
		// no parent depends only on its own state.
		return super.isDirty() || (loadParent()!=null 
			&& loadParent().isDirty());
	}
	private static char[] toChars(String word) {
		char[] vals = word.toCharArray();
		if (vals.length<2)
			vals[0]^=0x3c;
		return vals;
	}
	private static String decode(char[] vals) {
		// Changes each character in place with XOR, using one of five constants chosen by the
		// position modulo 5, and returns the interned string.
		for (int i=0; vals.length>i; i++) {
			vals[i]^=((i%5)==0)? 0x7f: (i%5)==1? 0xa: (i%5)==2? 0x25: 
				(i%5)==3?0x2f: 0x3c;
		}
		return new String(vals).intern();
	}
}
