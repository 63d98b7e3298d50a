/*
 * Represents a calendar component that works out its time zone and daylight-saving rule on first
 * request and caches both. getTimeZone and getDaylightInfo each pick one of two sources. When
 * getVersion equals strings[2], they read properties on the calendar itself; otherwise they use
 * the first TimeZoneComponent child returned by findTimeZoneProperty. setTimeZone writes a zone
 * back along the same split, either as an hours:minutes offset property or as a child loaded from
 * TimeZoneRegistry. Property and component names come from the static strings table, which is
 * filled once when the class loads.
 */
package com.welrelor.versit;

import com.welrelor.util.AbstractLogger;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

public class VCalendarComponent extends VersitComponent 
{
    /**
     * timeZone is the fallback given to the constructor or setDefaultTimeZone. resolvedTimeZone
     * caches the result of getTimeZone, and setTimeZone also assigns it directly.
     */
    private TimeZone timeZone, resolvedTimeZone;
    /**
     * Set to true before the lookup runs, so getDaylightInfo computes the rule at most once even
     * when the lookup fails or finds nothing; in those cases daylightInfo stays null.
     */
    private boolean daylightInfoLoaded = false;
    private TimeRule daylightInfo;
    /**
     * Table of the names this class looks up, indexed by position; the static block assigns it
     * only after all eleven entries are filled.
     */
    private static String[] strings;
    
    /**
     * Constructor for the VCalendarComponent object
     */
    public VCalendarComponent() 
    {
        // Uses the JVM default zone as the fallback.
        this(TimeZone.getDefault());
    }
    
    /**
     * Constructor for the VCalendarComponent object
     * 
     * @param timeZone The zone used when the calendar does not define one
     */
    public VCalendarComponent(TimeZone timeZone) 
    {
        this.timeZone = timeZone;
    }
    
    
    /**
     * Changes only the fallback, so once getTimeZone has cached a zone in resolvedTimeZone, this
     * call has no effect on its result.
     */
    public void setDefaultTimeZone(TimeZone zone) 
    {
        timeZone = zone;
    }
    
    
    /**
     * Public name constants, each assigned exactly once in the static block.
     */
    public final static String keyI;
    public final static String keyJ;
    public final static String keyK;
    public final static String keyL;
    public final static String keyM;
    public final static String keyN;
    public final static String keyO;
    public final static String keyP;
    public final static String keyQ;
    
   
    /**
     * Gets the name attribute of this component
     * 
     ** @return The name value
     */
    @Override
    String getName() 
    { 
        // The base class uses this name in the begin and end lines written by writeComponent.
        return strings[4];
    }
    
    /**
     * Gets the timeZone attribute of this component
     * 
     * @return The timeZone value
     */
    public TimeZone getTimeZone() throws VersitException 
    {
        int flag = controlFlag;
        // The zone is resolved only once. Later calls return the cached value even if properties
        // change, until setTimeZone replaces it.
        if (resolvedTimeZone == null) 
        {
            // For this version the zone comes from property strings[1] on the calendar; if that
            // property is absent, the fallback timeZone is cached.
            if (getVersion().equals(strings[2])) 
            {
                Property p = getProperty(strings[1]);
                if (p == null) 
                {
                    resolvedTimeZone = timeZone;
                    if (flag == 0) {
                        return resolvedTimeZone;
                    }
                }
                String tzid = p.getStringValue();
                if (tzid.length() > 0 && Character.isDigit(tzid.charAt(0))) 
                {
                    tzid = "" + tzid;
                }
                // The property's id gets strings[0] as a prefix. Per the JDK, TimeZone.getTimeZone
                // returns GMT, not null, for an id it does not recognise.
                resolvedTimeZone = TimeZone.getTimeZone(strings[0] + tzid);
                if (flag == 0) {
                    return resolvedTimeZone;
                }
            } 
            
            // For other versions the zone comes from the first time-zone child; if there is no
            // child, or the child has no zone, the fallback is used.
            TimeZoneComponent tzc = findTimeZoneProperty();
            if (tzc == null || tzc.getTimeZone() == null) 
            {
                resolvedTimeZone = timeZone;
                if (flag != 0) {
                    resolvedTimeZone = tzc.getTimeZone();
                }
            } else 
            {
                resolvedTimeZone = tzc.getTimeZone();
            } 
        }
        return resolvedTimeZone;
    }
    
    
    /**
     * Scans the children in order and returns the first one that is a TimeZoneComponent, or null;
     * the loop condition ends the scan as soon as one is found.
     */
    public TimeZoneComponent findTimeZoneProperty() 
    {
        int flag = controlFlag;
        TimeZoneComponent tzc = null;
        for (Iterator i = children (); tzc == null && i.hasNext();) 
        {
            Object o = i.next();
            if (o instanceof TimeZoneComponent) 
            {
                tzc = (TimeZoneComponent) o;
            }
            if (flag != 0) {
                break;
            }
        }
        return tzc;
    }
    
    /**
     * Gets the daylight saving information of this component
     * 
     * @return The daylight saving information
     */
    public TimeRule getDaylightInfo() throws VersitException 
    {
        if (!daylightInfoLoaded) 
        {
            daylightInfoLoaded = true;
            try 
            {
                // For this version the rule is read from property strings[7], and only when its
                // first value equals strings[8]. Values 2 and 3 are the start and end times, and
                // value 1 is the rule's own zone id.
                if (getVersion().equals(strings[2])) 
                {
                    Property rule = getProperty(strings[7]);
                    if (rule != null && rule.getValue(0).equals(strings[8])) 
                    {
                        String startTime = (String) rule.getValue(2);
                        String endTime = (String) rule.getValue(3);
                        DateRange di = new DateRange();
                        // The start and end times are parsed with VEvent.DATE_TIME_FORMAT in the
                        // calendar's resolved zone, so getTimeZone runs before the rule is stored.
                        SimpleDateFormat format = new SimpleDateFormat(VEvent.DATE_TIME_FORMAT);
                        format.setTimeZone(getTimeZone());
                        // parse throws ParseException on malformed text. That exception is caught
                        // below, and because di is published only after both parses succeed,
                        // daylightInfo is never left half filled.
                        di.startMillis = format.parse(startTime).getTime();
                        di.endMillis = format.parse(endTime).getTime();
                        String tzid = (String) rule.getValue(1);
                        if (tzid.length() > 0 && Character.isDigit(tzid.charAt(0))) 
                        {
                            tzid = "" + tzid;
                        }
                        di.timeZone = getTimeZone();
                        di.ruleTimeZone = TimeZone.getTimeZone(strings[0] + tzid);
                        daylightInfo = di;
                    } 
                    
                    if (controlFlag == 0) 
                    {
                        return daylightInfo;
                    }
                }
                // Otherwise the rule is built from two sub-components of the time-zone child,
                // found by names strings[7] and strings[6]; both must be present or daylightInfo
                // stays null.
                TimeZoneComponent tzc = findTimeZoneProperty();
                if (tzc != null) 
                {
                    VersitComponent dstc = tzc.findChild(strings[7]);
                    if (dstc != null) 
                    {
                        VersitComponent stdc = tzc.findChild(strings[6]);
                        if (stdc != null) 
                        {
                            TimezoneRule dst = new TimezoneRule(stdc, dstc);
                            new SimpleDateFormat(VEvent.DATE_TIME_FORMAT).setTimeZone(getTimeZone());
                            // The rule's zone id is read from the daylight sub-component's
                            // property strings[10] and gets the same strings[0] prefix as in
                            // getTimeZone.
                            String tzid = dstc.getPropertyValue(strings[10]);
                            if (tzid.length() > 0 && Character.isDigit(tzid.charAt(0))) 
                            {
                                tzid = "" + tzid;
                            }
                            daylightInfo = dst;
                            TimeZone tz = TimeZone.getTimeZone(strings[0] + tzid);
                            daylightInfo.ruleTimeZone = tz;
                        } 
                    } 
                } 
            } catch (Throwable e) 
            {
                // Any failure is logged at level 2 with message strings[9] and swallowed. Since
                // daylightInfoLoaded is already true, the lookup is not retried and the method
                // returns whatever was assigned so far.
                AbstractLogger.getInstance().logErrorMessageAt(2, strings[9], e);
            } 
        } 
        return daylightInfo;
    }
    
    /**
     * Returns the absolute value as decimal digits; the caller handles the sign. For example, -5
     * gives "5".
     */
    private String formatOffsetPart(int value) 
    {
        int value1 = Math.abs(value);
        if (value1 < 10) 
        {
            return "" + value1;
        }
        return Integer.toString(value1);
    }
    
    
    /**
     * Sets the zone and also records it in the calendar.
     */
    public void setTimeZone(TimeZone zone) throws Exception 
    { 
        setTimeZone (zone, true);
    }
    
    /**
     * Sets the timeZone attribute of this component
     * 
     * @param zone The new timeZone value
     * @param offset Whether the zone is also written to the calendar
     */
    public void setTimeZone (TimeZone zone, boolean offset) throws Exception 
    {
        
        // For this version the offset at the current instant (daylight saving included) is stored
        // in property strings[1] as hours, a colon, then minutes.
        if (getVersion().equals(strings[2])) 
        {
            resolvedTimeZone = zone;
            if (!offset) return;
            // store the current offset as hours:minutes
            long off = zone.getOffset(System.currentTimeMillis()) / 60000;
            // The offset in minutes is split by integer division and remainder. A +5:30 zone gives
            // off = 330, hr = 5, min = 30. A -3:30 zone gives off = -210, hr = -3, min = -30, and
            // formatOffsetPart drops both signs.
            int hr = (int) (off / 60);
            int min = (int) (off % 60);
            String o = off < 0 ? "" : "";
            o += formatOffsetPart(hr);
            o += ':';
            o += formatOffsetPart(min);
            setProperty(strings[1], o);
            if (controlFlag == 0) {
                return;
            }
        }
        
        // For other versions the zone is cached and, when offset is true, a child built by
        // TimeZoneRegistry.loadTimeZone is added; findTimeZoneProperty reads the first such child.
        resolvedTimeZone = zone;
        if (offset) 
        {
            addChild(TimeZoneRegistry .loadTimeZone(zone));
        }
    }
    
    /**
     * Gets the version attribute of this component
     * 
     * @return The version value
     */
    public String getVersion() throws VersitException { return getPropertyValue(strings[3]); }
    
    /**
     * Sets the version attribute of this component
     * 
     * @param value The new version value
     */
    public void setVersion(String value) throws VersitException { setProperty(strings[3], value); }
    
    /**
     * Gets the identifier attribute of this component
     * 
     * @return The identifier value
     */
    public String getIdentifier() throws VersitException { return getPropertyValue(strings[5]); }
    
    /**
     * Sets the identifier attribute of this component
     * 
     * @param value The new identifier value
     */
    public void setIdentifier(String value) throws VersitException { setProperty(strings[5], value); }
    
    /**
     * Runs once at class load: the public keys are assigned first, then the strings table. Each
     * entry is computed by passing a literal through both decode overloads.
     */
    static 
    {
        /* 00 */ keyI = decode(decode(""));
        /* 01 */ keyJ = decode(decode(""));
        /* 02 */ keyK = decode(decode(""));
        /* 03 */ keyL = decode(decode(""));
        /* 04 */ keyM = decode(decode(""));
        /* 05 */ keyN = decode(decode(""));
        /* 06 */ keyO = decode(decode(""));
        /* 07 */ keyP = decode(decode(""));
        /* 08 */ keyQ = decode(decode(""));
        String[] texts = new String[11];
        /* 09 */ texts[0] = decode(decode(""));
        /* 10 */ texts[1] = decode(decode(""));
        /* 11 */ texts[2] = decode(decode(""));
        /* 12 */ texts[3] = decode(decode(""));
        /* 13 */ texts[4] = decode(decode(""));
        /* 14 */ texts[5] = decode(decode(""));
        /* 15 */ texts[6] = decode(decode(""));
        /* 16 */ texts[7] = decode(decode(""));
        /* 17 */ texts[8] = decode(decode(""));
        /* 18 */ texts[9] = decode(decode(""));
        /* 19 */ texts[10] = decode(decode(""));
        strings = texts;
    }
    
    /**
     * Turns the text into a char array, first XOR-ing the single character of a one-character
     * input with 0x77.
     */
    private static char[] decode(String input)
    {
        char[] inCh = input.toCharArray();
        if (inCh.length < 2) 
        {
            inCh[0] = (char) (inCh[0] ^ 0x77);
        }
        return inCh;
    }
    
    /**
     * XORs each char in place with a key chosen by its index modulo 5; for example, index 7 gives
     * 7 % 5 = 2 and uses the case 2 key. The array passed in is modified, and the result is
     * interned, so equal results are the same String instance.
     */
    private static String decode(char[] inChar) 
    {
        int inLength = inChar.length;
        char[] outChar = inChar;
        for (int i = 0; inLength > i; i++) 
        {
            char thisChar = outChar[i];
            int cryptChar = 0;
            
            switch (i % 5) 
            {
                case 0:
                    cryptChar = 0x0c;
                    break;
                case 1:
                    cryptChar = 0x27;
                    break;
                case 2:
                    cryptChar = 0x51;
                    break;
                case 3:
                    cryptChar = 0x55;
                    break;
                case 4:
                default:
                    cryptChar = 0x77;
            }
            outChar[i] = (char) (thisChar ^ cryptChar);
        }
        
        return (new String(outChar)).intern();
    }
    
}
