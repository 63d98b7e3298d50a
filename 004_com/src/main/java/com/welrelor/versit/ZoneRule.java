package com.welrelor.versit;

import java.util.TimeZone;

/**
 * Base class for timezone locator classes.
 */

abstract class ZoneRule {
   TimeZone timeZone;

   abstract boolean containsTime (long l);
}
