package com.welrelor.freedom.calendar.ical;

/**
 * Marker type that ErrorCodeException implements; it declares nothing.
 */
public interface Flags2 {
}
