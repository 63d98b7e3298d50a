/*
 * Gives a folder connection its calendar-event behaviour: it wraps event datums as
 * CalendarEventElement objects, lists the folder's events through CalendarService, loads one event
 * by numeric id and passes removals to the runtime service. Subclasses only choose the id group
 * number. isDirty and isEndIncluded turn that number into the two flags of the date-range query.
 * Service and operation names come from a static table that is filled once at class load, and
 * loadElement and openConnection index into it.
 */
package com.welrelor.freedom.element;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.util.ArrayIterator;

abstract class CalendarFolderConnection extends FolderConnection implements DataFolderConnection
{
	/**
	 * Lookup table filled in the static block: index 2 is the service target, 1 and 3 are
	 * operation names, and 0 starts the invalid-id message.
	 */
	private static String[] strings;
	
	static {
		final String[] strs = new String[4];
		strs[0] = decode(toChars(""));
		strs[1] = decode(toChars(""));
		strs[2] = decode(toChars(""));
		strs[3] = decode(toChars(""));
		CalendarFolderConnection.strings = strs;
	}
	
	CalendarFolderConnection(final CalendarFolder calendarFolder, final String s) {
		super(calendarFolder, s);
	}
	
	@Override
	protected DataElement fetchIds() {
		return new CalendarEventElement(this);
	}
	
	@Override
	protected DataElement accepts(final Datum datum) {
		return new CalendarEventElement((CalendarEventDatum)datum, this);
	}
	
	@Override
	protected void openConnection(final String s) throws Exception {
		com.welrelor.freedom.context2.RuntimeState.getService().invokeWithTwoArgs(CalendarFolderConnection.strings[2], CalendarFolderConnection.strings[3], this.getSuffix(), new Long(s));
	}
	
	/**
	 * True for id groups 1 and 4, so PrimaryEventFolder and AllEventFolder pass it as true and
	 * SecondaryEventFolder as false.
	 */
	private boolean isDirty() {
		final int idGroups = this.getIdGroups();
		return idGroups == 1 || idGroups == 4;
	}
	
	/**
	 * True for id groups 2 and 4; together with isDirty, group 1 means dirty only, 2 end-included
	 * only and 4 both.
	 */
	private boolean isEndIncluded() {
		final int idGroups = this.getIdGroups();
		return idGroups == 2 || idGroups == 4;
	}
	
	@Override
	protected DataSetIterator getLastIds() throws Exception {
		final int b = com.welrelor.freedom.element.BaseFolder.$purgeGuard;
		final long[] lastIds = ((BaseFolder)this.getDataFolder()).getLastIds();
		final DatumExt[] eventsInDateRange = com.welrelor.freedom.service.CalendarService.instance.getEventsInDateRange(this.closeAll().authenticate(), lastIds, this.isDirty(), this.isEndIncluded(), 0L, 0L, 0L, 0L);
		// The array is sized to the result, so an empty result gives an iterator whose hasNext is
		// false at once.
		final CalendarEventDatum[] array = new CalendarEventDatum[eventsInDateRange.length];
		int i = 0;
		while (i < eventsInDateRange.length) {
			array[i] = (CalendarEventDatum)eventsInDateRange[i].getDatum();
			++i;
			if (b != 0) {
				break;
			}
		}
		return this.wrapIterator(new ArrayIterator(array));
	}
	
	@Override
	protected DataElement loadElement(final String anObject) throws InvalidElementIDException, Exception {
		CalendarEventDatum datum;
		try {
			datum = (CalendarEventDatum)com.welrelor.freedom.context2.RuntimeState.getService().invokeWithTwoArgs(CalendarFolderConnection.strings[2], CalendarFolderConnection.strings[1], this.closeAll().authenticate(), new Long(anObject));
		}
		catch (FreedomException ex) {
			throw new InvalidElementIDException(CalendarFolderConnection.strings[0] + anObject);
		}
		return this.accepts(datum);
	}
	
	/**
	 * Copies the string into a char array; when it has fewer than two characters, the first one is
	 * XORed with a fixed key before decode runs.
	 */
	private static char[] toChars(final String s) {
		final char[] charArray = s.toCharArray();
		if (charArray.length < 2) {
			final char[] array = charArray;
			array[0] ^= 't';
		}
		return charArray;
	}
	
	// XORs each character with a key cycling over five values
	private static String decode(final char[] cArray) {
		for (int i = 0; i < cArray.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 33;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 13;
					break;
				default:
					key = 116;
					break;
			}
			// For example, at index 7 the switch gets 7 % 5 = 2 and uses key 31.
			cArray[i] = (char)(cArray[i] ^ key);
		}
		return new String(cArray).intern();
	}
}
