/*
 * A JSP body tag that divides the time span between two page-scoped timestamps into equal periods,
 * lays out each period's events as a row of cells, and evaluates its body once per row. doStartTag
 * builds every row first. An event that runs past its period marks its row forward-constrained, so
 * the next CalendarRowContainer is seeded with placeholder cells that keep that column occupied.
 * setSpaceCollection then publishes one row at a time as page attributes, with the period start,
 * the widest row length and a calendar servlet URL, and doAfterBody repeats this until the rows
 * run out. setInterval must set a nonzero period before doStartTag, and doEndTag clears all state.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CalendarMultiPeriodTag extends BodyTagSupport {

    /**
     * One display row for one period, holding cells in order; lenght counts width units, where a
     * zero-length placeholder cell still takes one unit.
     */
    public class CalendarRowContainer {

        ArrayList cells;
        int lenght;
        boolean back_costrained = false, fwd_costrained = false;

        /**
         * When the previous row has an event running onward, each of its cells is carried down. A
         * cell with depth above 1 becomes a placeholder one row shallower, and other cells become,
         * or widen, an empty slot marked depth 0.
         */
        CalendarRowContainer(CalendarRowContainer prev) {
            cells = new ArrayList();
            if (prev == null) {
                return;
            }
            if (!prev.fwd_costrained) {
                return;
            }
            back_costrained = true;
            for (int i = 0; i < prev.cells.size(); i++) {
                CalendarCellContainer cc = (CalendarCellContainer) prev.cells.get(i);
                if (cc.deepth > 1) {
                    add(new CalendarCellContainer(0, cc.deepth - 1, null));
                } else if ((lenght > 0) && (((CalendarCellContainer) cells.get(cells.size() - 1)).deepth == 0)) {
                    ((CalendarCellContainer) cells.get(cells.size() - 1)).lenght += cc.lenght;
                    lenght += cc.lenght;
                } else {
                    add(new CalendarCellContainer(1, 0, null));
                }
            }
        }

        /**
         * Appends at the end. A depth above 1 means the cell continues into later rows, so the
         * next row must be seeded from this one.
         */
        int add(CalendarCellContainer ccc) {
            cells.add(ccc);
            if (ccc.lenght == 0) {
                lenght++;
            }
            if (ccc.deepth > 1) {
                fwd_costrained = true;
            }
            lenght += ccc.lenght;
            return lenght;
        }

        /**
         * Unlike the appending overload, this neither counts zero-length cells as one unit nor
         * sets fwd_costrained.
         */
        int add(int index, CalendarCellContainer ccc) {
            cells.add(index, ccc);
            lenght += ccc.lenght;
            return lenght;
        }

        /**
         * rem is how many extra periods the event spans past limit, rounded up. With space 10 and
         * end_date 25 past limit, 25/10 = 2 and 20 < 25, so rem = 3 and the cell gets depth 4.
         * Relies on space being nonzero, which doStartTag ensures.
         */
        int add(CalendarEventDatumJSP ed, long limit) {
            int rem = 0;
            if (ed.end_date > limit) {
                long re = ed.end_date - limit;
                rem = (int) (re / space);
                if ((rem * space) < re) {
                    rem++;
                }
                fwd_costrained = true;
            }
            // A seeded row first tries to put the event in its first empty depth-0 slot: it
            // inserts the event before a wider slot and replaces a one-unit slot.
            if (back_costrained) {
                for (int i = 0; i < lenght; i++) {
                    CalendarCellContainer ccc = (CalendarCellContainer) cells.get(i);
                    if (ccc.deepth == 0) {
                        if (ccc.lenght > 1) {
                            add(i, new CalendarCellContainer(1, rem + 1, ed));
                            return lenght;
                        }
                        cells.set(i, new CalendarCellContainer(1, rem + 1, ed));
                        return lenght;
                    }
                }
            }
            return add(new CalendarCellContainer(1, rem + 1, ed));
        }

        /**
         * Pads the row to maxl units and sets percentage widths. With maxl 3 each unit is 100/3 =
         * 33, so a full row totals 99. The padding changes cells, so a row is read only once.
         */
        CalendarCellContainer[] getCalendarCellContainerArray(int maxl) {
            if (lenght == 0) {
                cells.add(new CalendarCellContainer(maxl, 0, null));
            } else if (lenght < maxl) {
                if ((cells.size() == 1) && !fwd_costrained && !back_costrained) {
                    ((CalendarCellContainer) cells.get(0)).lenght = maxl;
                } else {
                    cells.add(new CalendarCellContainer(maxl - lenght, 0, null));
                }
            }
            for (int i = 0; i < cells.size(); i++) {
                ((CalendarCellContainer) cells.get(i)).width = (100 / maxl) * ((CalendarCellContainer) cells.get(i)).lenght;
            }
            return (CalendarCellContainer[]) cells.toArray(new CalendarCellContainer[cells.size()]);
        }
    }
    /**
     * One row per period; filled in doStartTag and read in order by setSpaceCollection.
     */
    private CalendarRowContainer crc[];
    /**
     * start is the running period start in milliseconds, and space is the period length; zero
     * means no usable interval.
     */
    private long start,  space = 0;
    private int max_lenght = 1, index, periods, startp, endp;

    /**
     * Clears all state, including the start and end attributes, before the tag instance is reused.
     */
    private void reset() {
        crc = null;
        space = start = 0;
        max_lenght = 1;
        startp = endp = periods = index = 0;
    }

    public int doEndTag()
            throws JspException {
        reset();
        return super.doEndTag();
    }

    public void setStart(int start) {
        startp = start;
    }

    public void setEnd(int end) {
        endp = end;
    }

    public void setInterval(String s) {
        try {
            // the first character selects the unit (week, day, hour, minute), the rest is the count
            long p = 0;
            if (s.startsWith("")) {
                p = 604800000;
            } else if (s.startsWith("")) {
                p = 0x5265c00L;
            } else if (s.startsWith("")) {
                p = 0x36ee80L;
            } else if (s.startsWith("")) {
                p = 60000L;
            }
            // The count after the first character is multiplied by the unit. Any parse failure, or
            // an empty string, leaves space at 0, so doStartTag skips the body.
            space = Long.parseLong(s.substring(1)) * p;
        } catch (Exception x) {
            space = 0;
        }
    }

    public int doStartTag() {
        boolean b = ThemeResTag.devMode;
        // 0 is SKIP_BODY.
        if (space == 0) {
            return 0;
        }
        CalendarEventDatumJSP eds[] = (CalendarEventDatumJSP[]) pageContext.findAttribute(encodedStrings[13]);

        start = ((Long) pageContext.findAttribute(encodedStrings[2])).longValue();
        // Whole periods only. A span of 25 with space 10 gives 2 periods, and the remainder is
        // dropped.
        periods = (int) ((((Long) pageContext.findAttribute(encodedStrings[12])).longValue() - start) / space);
        if (periods <= 0) {
            return 0;
        }
        crc = new CalendarRowContainer[periods];
        int jp = 0;
        crc[jp] = new CalendarRowContainer(null);

        long l = start + space;

        // Rows only move forward, so events are taken in array order and only etype 0 events are
        // placed. The last row absorbs any advance past the final period.
        for (int j = 0; j < eds.length; j++) {
            CalendarEventDatumJSP ed = eds[j];
            if (ed.etype == 0) {
                while ((ed.start_date >= l) && (jp < (periods - 1))) {
                    jp++;
                    crc[jp] = new CalendarRowContainer(crc[jp - 1]);
                    start = l;
                    l += space;
                    if (b) {
                        break;
                    }
                }
                // The event is placed only if it overlaps the current period [start, l).
                if ((ed.start_date < l) && (ed.end_date > start)) {
                    crc[jp].add(ed, l);
                }
                if (max_lenght < crc[jp].lenght) {
                    max_lenght = crc[jp].lenght;
                }

            }
            if (b) {
                break;
            }
        }
        // Creates the remaining rows so that no entry of crc is null and carried-over spans keep
        // going to the end.
        while (jp < periods - 1) {
            jp++;
            crc[jp] = new CalendarRowContainer(crc[jp - 1]);
            if (b) {
                break;
            }
        }

        // The placement loop moved start forward, so it is reloaded before the first row is
        // published.
        start = ((Long) pageContext.findAttribute(encodedStrings[2])).longValue();

        return setSpaceCollection();
    }

    public int doAfterBody()
            throws JspTagException {
        BodyContent body = getBodyContent();
        try {
            // Flushes this period's buffered output to the enclosing writer before the body is
            // cleared for the next period.
            body.writeOut(getPreviousOut());
        } catch (IOException e) {
            throw new JspTagException(encodedStrings[11] + e.getMessage());
        }
        body.clearBody();
        BpathGetter.clearCache(pageContext);
        return setSpaceCollection();
    }

    /**
     * Publishes row index and returns 2 (evaluate the body again, with buffering) until every
     * period is used; 0 ends the loop.
     */
    private int setSpaceCollection() {
        boolean b = ThemeResTag.devMode;
        if (index >= periods) {
            return 0;
        }
        // On the first call only, empty rows before startp are skipped, and start advances with
        // each skipped row. Skipping stops at the first row that has content.
        if ((startp > 0) && (startp < periods)) {
            while (startp > index) {
                if (crc[index].lenght != 0) {
                    break;
                }
                index++;
                start += space;
                if (b) {
                    break;
                }
            }
        }
        startp = 0;
        // If every row from here on is empty, the iteration ends early. Otherwise index is
        // restored so the current row is still shown.
        if ((endp > 0) && (endp < index)) {
            int ind = index;
            while (index < periods) {
                if (crc[index].lenght != 0) {
                    break;
                }
                index++;
                if (b) {
                    break;
                }
            }
            if (index >= periods) {
                return 0;
            }
            index = ind;
        }
        pageContext.setAttribute(encodedStrings[9], new Integer(max_lenght));
        pageContext.setAttribute(encodedStrings[3], new Date(start));
        SessionUrlEncoder sue = new SessionUrlEncoder(this, pageContext);

        sue.setServletName(CalendarServlet.servletName);
        sue.setParamNames(CalendarServlet.paramNames);
        sue.addParam(encodedStrings[10], encodedStrings[7]);
        sue.addParam(encodedStrings[1], "");
        sue.addParam(encodedStrings[6], CalendarServlet.formatDate(pageContext.getSession(), new Date(start)));

        CalendarDatum[] cds = (CalendarDatum[]) pageContext.findAttribute(encodedStrings[4]);

        sue.addParam(encodedStrings[0], CalendarServlet.joinDatumIds(cds));
        pageContext.setAttribute(encodedStrings[8], sue.build());

        // The post-increment means the next call moves on to the following row.
        CalendarCellContainer[] ccc = crc[index++].getCalendarCellContainerArray(max_lenght);
        pageContext.setAttribute(encodedStrings[5], ccc);

        // The current period start is published, then start moves to the next period for the next
        // pass.
        pageContext.setAttribute(encodedStrings[2], new Long(start));
        start += space;
        return 2;
    }
    /**
     * Page attribute and URL parameter names, built once when the class loads.
     */
    private static String[] encodedStrings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };

    /**
     * Changes a one-character string by XOR with '*'; longer strings pass through unchanged to
     * decodeString.
     */
    private static char[] encodeChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            cs[0] = (char) (cs[0] ^ '*');
        }
        return cs;
    }

    /**
     * XORs each character with a key picked by its position modulo 5, so one routine both applies
     * and undoes the transform; the result is interned.
     */
    private static String decodeString(char[] cs) {
        for (int i = 0, ilen = cs.length; i < ilen; i++) {
            int k;
            switch (i % 5) {
                case 0:
                    k = 'I';
                    break;
                case 1:
                    k = '\013';
                    break;
                case 2:
                    k = '\"';
                    break;
                case 3:
                    k = ')';
                    break;
                default:
                    k = '*';
                    break;
            }

            cs[i] = (char) (cs[i] ^ k);
        }
        return new String(cs).intern();
    }
}
