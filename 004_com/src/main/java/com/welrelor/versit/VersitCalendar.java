package com.welrelor.versit;

import com.welrelor.util.AbstractLogger;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * A VersitObject with time zone handling, a <em>uid</em> and a
 * <em>revision</em> value.
 */
public class VersitCalendar extends VersitObject
{
	/**
	 * The time zone last set by setTimeZone3, or resolved
	 * from a child TimeZoneComponent or a property.
	 */
	private TimeZone resolvedZone;

	/**
	 * The time zone given to the constructor or setTimeZone. It is the
	 * fallback when no other time zone can be resolved.
	 */
	private TimeZone timeZone;

	/*
	 * The daylight saving time range, or <em>null</em> if there is none.
	 * The value is lazily initialized by getDaylightRange.
	 */
	private ZoneRule daylightRange;

	/**
	 * <em>true</em> only after daylightRange has been initialized.
	 */
	private boolean rangeLoaded = false;

	public VersitCalendar()
	{
		this(TimeZone.getDefault());
	}

	public VersitCalendar(TimeZone tz)
	{
		timeZone = tz;
	}

	public final static String CALENDAR_NAME_1 = fromXorChars(toXorChars(""));
	public final static String CALENDAR_NAME_2 = fromXorChars(toXorChars(""));
	public final static String CALENDAR_NAME_3 = fromXorChars(toXorChars(""));
	public final static String CALENDAR_NAME_4 = fromXorChars(toXorChars(""));
	public final static String CALENDAR_NAME_5 = fromXorChars(toXorChars(""));
	public final static String CALENDAR_NAME_6 = fromXorChars(toXorChars(""));
	public final static String CALENDAR_NAME_7 = fromXorChars(toXorChars(""));
	public final static String CALENDAR_NAME_8 = fromXorChars(toXorChars(""));
	public final static String CALENDAR_NAME_9 = fromXorChars(toXorChars(""));

	/**
	 * Encoded strings used by this class.
	 */
	private static String encodedStrings[] = new String[11];

	String typeName() {
		return encodedStrings[1];
	}

	// Statics to load up various string values
	static
	{
		encodedStrings[0] = fromXorChars(toXorChars(""));
		encodedStrings[1] = fromXorChars(toXorChars(""));
		encodedStrings[2] = fromXorChars(toXorChars(""));
		encodedStrings[3] = fromXorChars(toXorChars(""));
		encodedStrings[4] = fromXorChars(toXorChars(""));
		encodedStrings[5] = fromXorChars(toXorChars(""));
		encodedStrings[6] = fromXorChars(toXorChars(""));
		encodedStrings[7] = fromXorChars(toXorChars(""));
		encodedStrings[8] = fromXorChars(toXorChars(""));
		encodedStrings[9] = fromXorChars(toXorChars(""));
		encodedStrings[10] = fromXorChars(toXorChars(""));
	}

	public void setTimeZone(TimeZone tz)
	{
		timeZone = tz;
	}

	public TimeZone getDaylightZone() throws VersitException
	{
		boolean foundFlag = reuseFlag;
		if (resolvedZone == null) {
			if (getUid().equals(encodedStrings[4])) {
				ContentLine tzIdField = (ContentLine)
					getProperty(encodedStrings[9]);
				if (tzIdField == null) {
					resolvedZone = timeZone;
					if (!foundFlag)
						return resolvedZone;
				}
				String text = tzIdField.getStringValue();
				if (text.length() > 0 && Character.isDigit(text.charAt(0))) {
					text = "" + text;
				}
				resolvedZone = TimeZone.getTimeZone(encodedStrings[8] + text);
				if (!foundFlag)
					return resolvedZone;
			}
			TimeZoneComponent tzc = findTimeZoneProperty();
			if (tzc != null && tzc.getTimeZone() != null) {
				resolvedZone = tzc.getTimeZone();
			}
			else {
				resolvedZone = timeZone;
				if (foundFlag)
					resolvedZone = tzc.getTimeZone();
			}
		}
		return resolvedZone;
	}

	public TimeZoneComponent findTimeZoneProperty()
	{
		boolean foundFlag = reuseFlag;
		TimeZoneComponent tzc = null;
		for (Iterator i = childIterator(); tzc == null && i.hasNext();) {
			Object v= i.next();
			if (v instanceof TimeZoneComponent) {
				tzc = (TimeZoneComponent) v;
			}
			if (foundFlag)
				break;
		}
		return tzc;
	}

	/**
	 * Gets the daylight saving time range, if any. It is resolved once;
	 * the value is <em>null</em> if no range was found.
	 */
	public ZoneRule getDaylightRange() throws VersitException
	{
		if (!rangeLoaded) {
			rangeLoaded = true;
			try {
				if (getUid().equals(encodedStrings[4])) {
					ContentLine rule = (ContentLine)
						getProperty(encodedStrings[7]);
					if (rule != null &&
						rule.getValueAt(0).equals(encodedStrings[6]))
					{
						String localStart = (String) rule.getValueAt(2);
						String localEnd = (String) rule.getValueAt(3);
						AbsoluteZoneRule zoneRule = new AbsoluteZoneRule();
						SimpleDateFormat format =
							new SimpleDateFormat(VEvent.DATE_TIME_FORMAT);
						format.setTimeZone(getDaylightZone());
						zoneRule.startMillis =
							format.parse(localStart).getTime();
						zoneRule.endMillis =
							format.parse(localEnd).getTime();
						String offset = (String) rule.getValueAt(1);
						if (offset.length() > 0 &&
							Character.isDigit(offset.charAt(0)))
						{
							offset = "" + offset;
						}
						zoneRule.timeZone2 = getDaylightZone();
						zoneRule.timeZone =
							TimeZone.getTimeZone(encodedStrings[8] + offset);
						daylightRange = zoneRule;
					}
					if (!reuseFlag)
						return daylightRange;
				}
				TimeZoneComponent tzc = findTimeZoneProperty();
				if (tzc != null) {
					VersitObject daylight;
					daylight = tzc.findChild(encodedStrings[7]);
					if (daylight != null) {
						VersitObject standard;
						standard = tzc.findChild(encodedStrings[5]);
						if (standard != null) {
							RecurringZoneRule zoneRule;
							zoneRule = new RecurringZoneRule(standard, daylight);
							SimpleDateFormat format =
								new SimpleDateFormat(VEvent.DATE_TIME_FORMAT);
							format.setTimeZone(getDaylightZone());
							String offset =
								daylight.getValue(encodedStrings[2]);
							if (offset.length() > 0 &&
								Character.isDigit(offset.charAt(0)))
							{
								offset = "" + offset;
							}
							daylightRange = zoneRule;
							daylightRange.timeZone =
								TimeZone.getTimeZone(encodedStrings[8] + offset);
						}
					}
				}
			}
			catch (Throwable e) {
				AbstractLogger.getInstance().logMessageException(
					2,
					encodedStrings[3],
					e);
			}
		}
		return daylightRange;
	}

	private String formatOffsetPart(int in)
	{
		int value = Math.abs(in);
		String strValue = "";
		if(value < 10)
			strValue = "" + value;
		else
			strValue = Integer.toString(value);
		return strValue;
	}

	public void setTimeZone2(TimeZone tz) throws Exception
	{
		setTimeZone3(tz, true);
	}

	public void setTimeZone3(TimeZone tz, boolean resetProperty)
		throws Exception
	{
		String offsetText;
		if (getUid().equals(encodedStrings[4])) {
			resolvedZone = tz;
			if (!resetProperty)
				return;
			long offset = tz.getOffset(System.currentTimeMillis()) / 60000L;
			int hours = (int)(offset / 60);
			int mins = (int)(offset % 60);
			offsetText = (offset < 0 ? "" : "") +
					formatOffsetPart(hours) +
					':' +
					formatOffsetPart(mins);
			setValue(encodedStrings[9], offsetText);
			if (!reuseFlag)
				return;
		}
		resolvedZone = tz;
		if (resetProperty) {
			addChild(TimeZoneRegistry.getComponent(tz));
		}
	}

	/**
	 * Gets the unique ID property. The value may be <em>null</em>.
	 */
	public String getUid() throws VersitException
	{
		return getValue(encodedStrings[0]);
	}

	/**
	 * Sets the unique ID property.
	 * @param uid a String or <em>null</em> to leave it unchanged.
	 */
	public void setUid(String uid) throws VersitException
	{
		setValue(encodedStrings[0], uid);
	}

	/**
	 * Gets the revision property. The value may be <em>null</em>.
	 */
	public String getRevision() throws VersitException
	{
		return getValue(encodedStrings[10]);
	}

	/**
	 * Sets the revision property.
	 * @param revision a String or <em>null</em> to leave it unchanged.
	 */
	public void setRevision(String revision) throws VersitException
	{
		setValue(encodedStrings[10], revision);
	}
	private static char[] toXorChars(String str)
	{
		char [] chars = str.toCharArray();
		// single characters get an extra mask
		if (chars.length < 2) {
			chars[0] ^= (char)0x5B;
		}
		return chars;
	}
	private static String fromXorChars(char [] chars)
	{
		int len = chars.length;
		int mods[] = {
			(int)0x18, (int)0x1B, (int)0x12, (int)0x41, (int)0x5B
		};

		// every character is masked with a repeating five-value key
		for (int i = 0; i < len; i++) {
			chars[i] ^= mods[i % 5];
		}
		return (new String(chars)).intern();
	}
}
