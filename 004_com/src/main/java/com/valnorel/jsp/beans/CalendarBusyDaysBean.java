/*
 * Builds a six-week, 42-cell month grid for a calendar navigator and marks each cell as outside
 * the month, busy or free. Page code sets month and year, then calls endParameters. That method
 * reads the calendar array from page scope and asks the runtime for one busy flag per day across
 * all calendar ids. It then walks the grid, placing day 1 in the column given by the session's
 * week-start setting, and puts the Day list for the view.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.CalendarUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Bean used to supply data for calendar-navigator.
 */
public class CalendarBusyDaysBean extends DynamicBean {    
    /**
     * Marker values the view compares against Day.type.
     */
    static final String nomonth = decode(toChars(""));
    static final String busy = decode(toChars(""));
    static final String free = decode(toChars(""));
    private static String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    
    // parameter
    public int month;
    public int year;
    
    /**
     * Parameter setters
     */
    public void setMonth(Object obj) {
        // parseInt throws NumberFormatException if the value is not a plain integer.
        month = Integer.parseInt(obj.toString());        
    }   
    
    public void setYear(Object obj) {
        year = Integer.parseInt(obj.toString());  
    }
       
    public void endParameters() throws Exception {
        // Expects a CalendarDatum array in some page scope; if the attribute is absent,
        // cals.length throws NullPointerException.
        CalendarDatum[] cals = 
            (CalendarDatum[]) pageContext.findAttribute(strings[4]);
        
        //build cal id list
        long[] calids = new long[cals.length];
        for (int i = 0; i < cals.length; ++i) {
            calids[i] = cals[i].getId();
        }
        
        //get the busy days
        boolean[] busydays = 
            (boolean[]) RuntimeContext.getContext().invoke(
                            strings[1], 
                            strings[0], 
                            getUserKey(), 
                            calids, 
                            new Integer(month),
                            new Integer(year));
        
        // build the navigation-table
        Calendar cl = CalendarServlet.buildCalendar(pageContext.getSession());
        cl.set(Calendar.YEAR, year);
        cl.set(Calendar.MONTH, month);
        cl.set(Calendar.DATE, 1);
        // truncate to whole day
        CalendarUtil.truncateToDay(cl);
        // Number of blank cells before day 1, based on the weekday of the first of the month.
        int firstday = CalendarUtil.weekdayIndex(cl.get(Calendar.DAY_OF_WEEK));
        // shift the week start when the session setting is 1
        int firstday_param = Integer.parseInt(
            BaseServlet.getSessionValue(pageContext.getSession(), strings[2]));
        // Shifts day 1 one column left when the session value is 1. Example: firstday 3 becomes 2,
        // and firstday 0 wraps to 6.
        if (firstday_param == 1) {
            --firstday;
            if (firstday < 0) {
                firstday = 6;
            }
        }
        // Now set to last day
        cl.add(Calendar.MONTH, 1);
        cl.add(Calendar.DATE, -1);
        int lastday = cl.get(Calendar.DATE);
        
        // counter is the cell index from 0 to 41, and day is the next day number to place.
        int counter = 0;
        int day = 1;
        ArrayList daylist = new ArrayList(42);
        
        // loop weeks 
        for (int week = 0; week < 6; ++week) {
        
            // loop days per week
            for (int weekday = 0; weekday < 7; ++weekday) {
                Day d = new Day();
                
                //consider mask
                if (counter < firstday || day > lastday) {
                    // Leading cells and cells past lastday keep number 0.
                    d.type = nomonth;
                }
                else if (busydays[day-1]) {                        
                        // A day counts as busy if its flag is true.
                        d.number = day;
                    d.type = busy;
                }
                // day is free
                else {
                    d.number = day;
                    d.type = free;
                }
                
                ++counter;   // month-pos
        	    // day advances only once counter passes firstday. Example: with firstday 2, cells
        	    // 0 and 1 are blank and cell 2 shows 1. Six weeks cover even a 31-day month
        	    // starting in column 6, which needs 37 cells.
        	    if (counter > firstday) ++day;   // month-day                                 
                daylist.add(d);        	    
        	    // Set after add, which works because the list holds the same Day object.
        	    d.weekPos = weekday;
        	}            
        } 
        // everything is built for the ui
        put(strings[3], daylist);   
    }

    /**
     * For a one-character literal, XORs it with 0x64 before decode runs.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x64;
        }
        return chars;
    }

    // decodes the masked string constants
    private static String decode(char[] chars) {
        // XORs each character in place with a key chosen by its index mod 5 and interns the
        // result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * One grid cell: number is the day of the month (0 outside it), type is one of the three
     * markers, and weekPos is the column from 0 to 6.
     */
    public class Day { 
        public int number;
        public String type;
        public int weekPos;
    }
}
