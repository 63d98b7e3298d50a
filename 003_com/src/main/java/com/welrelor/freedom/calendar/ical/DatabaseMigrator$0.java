/*
 * Declares an empty package-private class with no members.
 */
package com.welrelor.freedom.calendar.ical;

class DatabaseMigrator$0 {}
