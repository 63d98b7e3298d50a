package com.welrelor.util;

/**
 * A component that creates reports.
 */
public interface Reporter
{
   /**
    * Creates a report according to the specified parameters.
    */
   public void report(String type, String format, String filter, String locale, String writerName);
}
