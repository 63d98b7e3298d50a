/*
 * Decides whether an instant falls in the period between two yearly transitions, read from a
 * daylight component and a standard component. The constructor parses each with parseTransition
 * into a Transition holding month, nth weekday, hour and minute; the daylight one becomes start
 * and the standard one end. matches places both transitions in the instant's year, in the
 * inherited zone, and compares the instant with them, allowing the period to wrap over the year
 * end.
 */
package com.welrelor.versit;

import com.welrelor.util.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

class TimezoneRule extends TimeRule {
    
    class Transition {
        int month;
        int weekOfMonth;
        int dayOfWeek;
        int hour;
        int minute;
    }
    
    Transition start;
    Transition end;
    
    private Transition parseTransition(VersitComponent component) {
        
        Property ruleProp = component.getProperty(strings[1]);
        Transition transition = new Transition();
        ParamMap ruleParams = new ParamMap(ruleProp);
        // The parameter month is 1-based and Calendar months are 0-based, so 3 becomes 2.
        transition.month = Integer.parseInt((String) ruleParams.params.get(strings[0])) - 1;

        String dayRule = (String) ruleParams.params.get(strings[3]);
        int lastAt = 0;
        // Leading sign and digit characters give the week number. For example "-1" followed by
        // letters gives lastAt 2 and weekOfMonth -1. The letters must equal one of weekDayCodes;
        // otherwise dayOfWeek stays 0.
        for (int i = 0; i < dayRule.length(); i++) {
            char c = dayRule.charAt(i);
            if (c == '-' || c == '+' || (c >= '0' && c <= '9')) {
                lastAt = i + 1;
            }
            else {
                break;
            }
        }
        if (lastAt > 0) {
            String prefix = dayRule.substring(0, lastAt);
            transition.weekOfMonth = Integer.parseInt(prefix.trim());
            String weekStr = dayRule.substring(lastAt);
            for (int i = 0; i < 7; i++) {
                if (weekDayCodes[i].equals(weekStr)) {
                    transition.dayOfWeek = i;
                    break;
                }
            }
        }
        // The 0 to 6 index is mapped through DateUtil.weekDayAt before it is used as a Calendar
        // day.
        transition.dayOfWeek = DateUtil.weekDayAt(transition.dayOfWeek);
        
        String timeValue = component.getPropertyValue(strings[2]).trim();
        int length = timeValue.length();
        // Hour and minute come from the six characters before the last two, so a value ending
        // "T023000" gives hour 2 and minute 30; the value needs at least six characters.
        transition.minute = Integer.parseInt(timeValue.substring(length - 4, length - 2));
        transition.hour = Integer.parseInt(timeValue.substring(length - 6, length - 4));
        
        return transition;
    }
    
	TimezoneRule(VersitComponent standard, VersitComponent daylight) {
        // The daylight transition opens the period and the standard one closes it, which is the
        // order matches relies on.
        start = parseTransition(daylight);
        end = parseTransition(standard);
	}

    @Override
    boolean matches(long time) {

        Calendar cal = new GregorianCalendar(zone);
        cal.setTimeInMillis(time);
        
        // The calendar keeps the instant's year, so both transitions are computed for that year,
        // and the end fields overwrite the start fields on the same calendar.
        cal.set(Calendar.MONTH, start.month);
        cal.set(Calendar.DAY_OF_WEEK, start.dayOfWeek);
        cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, start.weekOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, start.hour);
        cal.set(Calendar.MINUTE, start.minute);
        long startMillis = cal.getTimeInMillis();

        cal.set(Calendar.MONTH, end.month);
        cal.set(Calendar.DAY_OF_WEEK, end.dayOfWeek);
        cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, end.weekOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, end.hour);
        cal.set(Calendar.MINUTE, end.minute);
        long endMillis = cal.getTimeInMillis();

        if (startMillis < endMillis && startMillis < time && endMillis > time) {
            return true;
        }

        // When the start is after the end, the period wraps the year end, so an instant after the
        // start or before the end matches; an instant equal to either bound never matches.
        if (startMillis > endMillis && time > startMillis) {
            return true;
        }

        if (startMillis > endMillis && endMillis > time) {
            return true;
        }

        return false;
    }
    
    /**
     * Seven codes at indexes 0 to 6, compared exactly against the letters after the week number.
     */
    private static final String[] weekDayCodes = {
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        };

    private static String[] strings = new String[] {
		unscramble(scramble("")),//0
		unscramble(scramble("")),//1
		unscramble(scramble("")),//2
		unscramble(scramble("")),//3
    };
	private static char[] scramble(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ '\u0010');
		}
		return chars;
	}
	/**
	 * XORs each character with a five-character cycling key and interns the resulting string.
	 */
	private static String unscramble(char[] chars) {
		int q = chars.length;
		for (int i = 0; q > i; i++) {
			chars[i] = (char) (chars[i] ^ (0 + (i % 5 == 0 ? 'P' : i % 5 == 1 ? 'a' : i % 5 == 2 ? '[' : i % 5 == 3 ? ']' : '\u0010')));
		}
		return new String(chars).intern();
	}
}
