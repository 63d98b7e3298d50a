package com.welrelor.freedom.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FreeBusySlot implements Comparable {

	public long start;
	public long end;

	public int availability = 0;
	public static final int AVAILABILITY_UNKNOWN = -1;

	public static List merge(List slots) {
        int flag = Datum.controlFlag;
        Collections.sort(slots);
        List merged = new ArrayList();
        Iterator i = slots.iterator();
        while (i.hasNext()) {
        	FreeBusySlot slot = (FreeBusySlot)i.next();
        	mergeIntoInternal(merged,slot);
        	if (flag != 0) {
        		break;
        	}
        }
        return merged;
	}

    public void mergeInto(List merged)
    {
        mergeIntoInternal(merged,this);
    }

    private static void mergeIntoInternal(List merged,FreeBusySlot slot)
	{
		int flag = Datum.controlFlag;
		if (merged.size() == 0) {
			merged.add(slot);
			if (flag == 0) {
				return;
			}
		}

		FreeBusySlot tail = (FreeBusySlot)merged.get(merged.size()-1);
		if (tail.end < slot.start) {
			merged.add(slot);
			if (flag == 0) {
				return;
			}
		}
		if (tail.end < slot.end) {
			tail.end = slot.end;//ok, the tail block's end has now been extended
			//want it to have the availability of the most restrictive status involved:
			if (CalendarEventDatum.isMoreBusy(slot.availability,tail.availability)) {
				tail.availability = slot.availability;
			}
		}
		//if we get here, then the slot has simply been swallowed up and
		//the ends of blocks merged. nothing more needs to be done.
	}

	public int compareTo(Object o) {
		long myStart = this.start;
		long hisStart = ((FreeBusySlot)o).start;
		if (myStart > hisStart) {
			return 1;
		} else
		if (myStart < hisStart) {
			return -1;
		} else {
			return 0;
		}
	}
}
