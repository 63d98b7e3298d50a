/*
 * A mutable holder that pairs one calendar event with two int measures and a width that starts at
 * zero. All fields are public and are set directly.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarEventDatumJSP;

public class CalendarCellContainer {
    public int lenght;
    public int deepth;
    public int width;
    public CalendarEventDatumJSP event;

    CalendarCellContainer(final int lenght, final int deepth, final CalendarEventDatumJSP event) {
        this.event = event;
        this.lenght = lenght;
        this.deepth = deepth;
        this.width = 0;
    }
}
