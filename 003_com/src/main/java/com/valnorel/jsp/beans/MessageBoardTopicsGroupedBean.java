/*
 * Groups message topics by the calendar day of their last post and stores the list of groups under
 * listKey. A new group starts whenever a topic's day differs from the current group's day, so
 * groups follow runs of consecutive topics. Input that is not ordered by date can therefore
 * produce several groups for the same day.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageTopicDatum;
import com.welrelor.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class MessageBoardTopicsGroupedBean extends DynamicBean {

  private static String listKey = decodeString(toScrambledChars(""));

  public MessageBoardTopicsGroupedBean() {
  }

  /**
   * Every element must be a MessageTopicDatum or the cast fails; an empty array stores an empty
   * list.
   */
  public void setSourceBean(Datum[] mtd) throws Exception {
    int counter = DynamicBean.counter;
    List l = new ArrayList();
    TopicGroup grp = null;
    int i = 0;
    while (i < mtd.length) {
      MessageTopicDatum topic = (MessageTopicDatum)mtd[i];
      // A GregorianCalendar uses the default time zone, so day boundaries follow the server's
      // zone.
      Calendar datestamp = new GregorianCalendar();
      datestamp.setTimeInMillis(topic.lastpostdate);
      // Comparison is against the group's normalized day; a different day drops the group so a
      // fresh one is made below.
      if (grp != null && !DateUtil.isSameDay(grp.currentDay, datestamp)) {
        grp = null;
      }
      if (grp == null) {
        grp = new TopicGroup();
        grp.currentDay = datestamp;
        // Sets Calendar.HOUR_OF_DAY, MINUTE and SECOND to 0 and MILLISECOND to 1, so a post at
        // 14:35:20.500 yields 00:00:00.001 on the same day; this mutates the first topic's own
        // calendar object, which is not used elsewhere.
        grp.currentDay.set(11, 0);
        grp.currentDay.set(12, 0);
        grp.currentDay.set(13, 0);
        grp.currentDay.set(14, 1);
        l.add(grp);
      }
      grp.topics.add(topic);
      i = i + 1;
      if (counter != 0) {
        break;
      }
    }
    put(listKey, l);
  }

  /**
   * Non-static inner class, so each group is tied to its outer bean instance; topics keeps the
   * group's topics in input order.
   */
  public class TopicGroup {

    public Calendar currentDay;
    public List topics = new ArrayList();

    public TopicGroup() {
    }
  }

  /**
   * Only inputs shorter than two characters have their first character XORed, here with 83.
   */
  private static char[] toScrambledChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      int i;
      char c = chars[0];
      i = 83;
      chars[0] = (char)(c ^ i);
    }
    return chars;
  }

  /**
   * XORs each character in place with the key for its index mod 5 (index 4 uses 83), then interns
   * the result.
   */
  private static String decodeString(char[] chars) {
    int i, count=chars.length;
    char[] buffer, source=chars;
    for (int index=0; index<(i=count); index=index+1) {
      char c, decoded;
      {
      int pos = index;
      buffer = source;
      int j = pos;
      decoded = (char)((c = buffer[j]) ^ ((pos%5)==0 ? 98 : ((pos%5)==1 ? 65 : ((pos%5)==2 ? 47 : ((pos%5)==3 ? 4 : 83)))));
      buffer[j] = decoded;
      }
    }
    return new String(source).intern();
  }
}
