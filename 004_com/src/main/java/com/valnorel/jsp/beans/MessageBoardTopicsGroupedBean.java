/*
 * Splits message topics into consecutive runs that share the calendar day of their last post, and
 * stores the list of runs under one key. Topics are walked in the given order, so only neighbours
 * merge: a day that comes back after a different day starts a new group. Each group holds its day,
 * set to midnight plus one millisecond, and its topics in input order.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageTopicDatum;
import com.welrelor.util.CalendarUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class MessageBoardTopicsGroupedBean extends DynamicBean
{
	public void setSourceBean(Datum topicList[])
		throws Exception
	{
		boolean bypass;
		// When the static flag is set, the loop stops after the first topic, so at most one group
		// holding one topic is stored.
		bypass = (DynamicBean.bypass);
		List dayGroupList = new ArrayList();
		com.valnorel.jsp.beans.MessageBoardTopicsGroupedBean.TopicGroup topicGroup = null;
		for(int i = 0; i < topicList.length; i++)
		{
			// Each element must be a MessageTopicDatum; any other type throws ClassCastException.
			MessageTopicDatum topicDatum = (MessageTopicDatum) topicList[i];
			// GregorianCalendar uses the default time zone, which decides where day boundaries
			// fall.
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(topicDatum.lastpostdate);
			// Posts at 09:00 and 23:00 of one day stay in one group. A post at 00:05 the next day
			// closes that group and opens a new one.
			if((topicGroup != null) && !CalendarUtil.isSameDay(topicGroup.currentDay, calendar))
				topicGroup = null;
			if(topicGroup == null)
			{
				topicGroup = new com.valnorel.jsp.beans.MessageBoardTopicsGroupedBean.TopicGroup();
				// The topic's calendar object itself becomes the group's day and is then cut down
				// to the start of the day.
				topicGroup.currentDay = calendar;
				topicGroup.currentDay.set(Calendar.HOUR_OF_DAY, 0);
				topicGroup.currentDay.set(Calendar.MINUTE, 0);
				topicGroup.currentDay.set(Calendar.SECOND, 0);
				topicGroup.currentDay.set(Calendar.MILLISECOND, 1);
				dayGroupList.add(topicGroup);
			}
			topicGroup.topics.add(topicDatum);
			if(bypass)
				break;
		}

		// An empty input array stores an empty list.
		put(listKey, dayGroupList);
	}
	
    /**
     * An inner class, so each TopicGroup is tied to an enclosing bean instance.
     */
    public class TopicGroup
	{
		public Calendar currentDay;
        public List topics;
	
		public TopicGroup()
		{
            topics = new ArrayList();
		}
    }

	private static String listKey = decode(toChars(""));

	private static char[] toChars(String s)
	{
		char cs[] = s.toCharArray();
		if(cs.length < 2)
			cs[0] ^= 0x3b;
		return cs;
	}

	private static String decode(char[] chars)
	{
		for(int count = chars.length, i = 0; i < count; i++)
			switch(i % 5)
			{
			case 0: // '\0'
				chars[i] ^= 0x63; // 'c'
				break;

			case 1: // '\001'
				chars[i] ^= 0x7f;
				break;

			case 2: // '\002'
				chars[i] ^= 0x34; // '4'
				break;

			case 3: // '\003'
				chars[i] ^= 0x3a; // ':'
				break;

			case 4: // '\004'
				chars[i] ^= 0x3b; // ';'
				break;
			}

		return (new String(chars)).intern();
	}
	
}
