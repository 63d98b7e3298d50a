package com.welrelor.freedom.data;

/**
 * The cache of data records that CalendarService keeps a field of (dataCache); nothing calls a
 * member of it.
 */
public class DataCache {
}
