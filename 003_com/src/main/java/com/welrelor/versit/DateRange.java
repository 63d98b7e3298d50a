/*
 * Decides whether an instant falls strictly between startMillis and endMillis. When the start is
 * after the end, the range is treated as wrapping. In that case an instant after the start, or
 * before the end, also matches if DateUtil.yearsBetween, computed in timeZone, reports zero years
 * between it and that bound.
 */
package com.welrelor.versit;

import com.welrelor.util.DateUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;

class DateRange extends TimeRule {

    /**
     * Bounds in epoch milliseconds; an instant equal to either bound does not match.
     */
    long startMillis;
    long endMillis;
    TimeZone timeZone;
    
    @Override
    boolean matches(long time) {
         
        if (startMillis < time && endMillis > time) {
            return true;
        }
        
        // A start later than the end marks a wrapping range, for example one that runs from
        // November to February.
        if (startMillis > endMillis) {
            
            if (time > startMillis) {
                GregorianCalendar startCal = new GregorianCalendar(timeZone);
                startCal.setTimeInMillis(startMillis);
                GregorianCalendar other = new GregorianCalendar(timeZone);
                other.setTimeInMillis(time);
                if (DateUtil.yearsBetween(startCal, other) == 0) {
                    return true;
                }
            }
            
            if (time < endMillis) {
                GregorianCalendar endCal = new GregorianCalendar(timeZone);
                endCal.setTimeInMillis(endMillis);
                GregorianCalendar other = new GregorianCalendar(timeZone);
                other.setTimeInMillis(time);
                if (DateUtil.yearsBetween(endCal, other) == 0) {
                    return true;
                }
            }
            
        }
        
        return false;
    }
}
