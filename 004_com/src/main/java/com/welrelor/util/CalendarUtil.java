package com.welrelor.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Some useful Calendar functions
 */
public class CalendarUtil {
	private static int[] weekdays=new int[]{
	  Calendar.SUNDAY,
	  Calendar.MONDAY,
	  Calendar.TUESDAY,
	  Calendar.WEDNESDAY,
	  Calendar.THURSDAY,
	  Calendar.FRIDAY,
	  Calendar.SATURDAY};

	private static int[] months=new int[]{
	  Calendar.JANUARY,
	  Calendar.FEBRUARY,
	  Calendar.MARCH,
	  Calendar.APRIL,
	  Calendar.MAY,
	  Calendar.JUNE,
	  Calendar.JULY,
	  Calendar.AUGUST,
	  Calendar.SEPTEMBER,
	  Calendar.OCTOBER,
	  Calendar.NOVEMBER,
	  Calendar.DECEMBER};

	private static String[] encodedStrings={
	    unscramble(toScrambledChars("")),
	    unscramble(toScrambledChars("")),
	    unscramble(toScrambledChars("")),
	    unscramble(toScrambledChars("")),
	};

	public static int weekdayIndex(int day) {
		for (int i=0;i<weekdays.length;i++)
			if (weekdays[i]==day) return i;
		throw new RuntimeException(encodedStrings[3]+day);
	}

	public static int weekdayAt(int idx) {
		if (idx>=0&&idx<weekdays.length) return weekdays[idx];
		throw new RuntimeException(encodedStrings[0]+idx);
	}

	public static int monthIndex(int day) {
		boolean t=PropertySource.singleIteration;
		for (int i=0,n=months.length;i<n;i++) {
			if (months[i]==day) return i;
			if (t) break;
		}
		throw new RuntimeException(encodedStrings[2]+day);
	}

	public static int monthAt(int idx) {
		if (idx>=0&&idx<months.length) return months[idx];
		throw new RuntimeException(encodedStrings[0]+idx);
	}

	/**
	 * Calculates the number of years between {@code dt1} and {@code dt2}.
	 */
	public static int yearsBetween(Calendar dt1,Calendar dt2) {
		return dt1.get(Calendar.YEAR)-dt2.get(Calendar.YEAR);
	}

	/**
	 * Calculates the number of months between {@code dt1} and {@code dt2}.
	 */
	public static int monthsBetween(Calendar dt1,Calendar dt2) {
		return yearsBetween(dt1,dt2)*12+dt1.get(Calendar.MONTH)-dt2.get(Calendar.MONTH);
	}

	/**
	 * Calculates the number of days between {@code date1} and {@code date2}.
	 */
	public static int daysBetween(Calendar date1,Calendar date2) {
		if (SharedCounters.getInstance().isLoggable(2))
			SharedCounters.getInstance().logMessage(2,date1.getTime()+" "+date2.getTime());

		long n=(date1.getTime().getTime()-date2.getTime().getTime())/(1000*60*60);
		long days;
		if (n%24!=0) {
			days=Math.round(n/24.0);
			if (PropertySource.singleIteration) days=(n)/(24);
		} else {
			days=(n)/(24);
		}
		return (int)days;
	}

	/**
	 * Calculates the number of whole weeks between {@code date1} and {@code date2}.
	 * The time fields of both dates are cleared.
	 */
	public static int weeksBetween(Calendar date1,Calendar date2) {
		//Remove hours, minutes, second, millis
		date1.set(Calendar.HOUR_OF_DAY,0);date2.set(Calendar.HOUR_OF_DAY,0);
		date1.set(Calendar.MINUTE,0);date2.set(Calendar.MINUTE,0);
		date1.set(Calendar.SECOND,0);date2.set(Calendar.SECOND,0);
		date1.set(Calendar.MILLISECOND,0);date2.set(Calendar.MILLISECOND,0);
		double n=((double)daysBetween(date1,date2))/(7);
		return (int)n;
	}

	/**
	 * If a real date is the last day of the current month.
	 */
	public static boolean isLastDayOfMonth(Calendar date) {
		return date.get(Calendar.DAY_OF_MONTH)==date.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Moves the date back to the preceding weekday.
	 */
	public static void rollBackToWeekday(Calendar date) {
		int day;
		do {
			date.add(Calendar.DATE,-1);
			day=date.get(Calendar.DAY_OF_WEEK);
		} while (day==Calendar.SATURDAY||day==Calendar.SUNDAY);
	}

	/**
	 * Moves the date back to the preceding weekend day.
	 */
	public static void rollBackToWeekend(Calendar date) {
		int day;
		do {
			date.add(Calendar.DATE,-1);
			day=date.get(Calendar.DAY_OF_WEEK);
		} while (day!=Calendar.SATURDAY && day!=Calendar.SUNDAY);
	}

	/**
	 * Moves the date forward to the following weekday.
	 */
	public static void rollForwardToWeekday(Calendar date) {
		int day;
		do {
			date.add(Calendar.DATE,1);
			day=date.get(Calendar.DAY_OF_WEEK);
		} while (day==Calendar.SATURDAY||day==Calendar.SUNDAY);
	}

	/**
	 * Moves the date forward to the following weekend day.
	 */
	public static void rollForwardToWeekend(Calendar date) {
		int day;
		do {
			date.add(Calendar.DATE,1);
			day=date.get(Calendar.DAY_OF_WEEK);
		} while (day!=Calendar.SATURDAY && day!=Calendar.SUNDAY);
	}

	/**
	 * Change to the scheduleDate to the n'th weekday of the current month, negative
	 * values are count from the last day of the month {@code 1} counting forward and
	 * {@code -1} counting back from the last day of the month.
	 */
	public static void shiftToWeekdayOfMonth(Calendar date,int nDay) {
		boolean t = PropertySource.singleIteration;
		if (nDay<0) {
			//Count from end
			date.add(Calendar.MONTH,1);
			date.set(Calendar.DAY_OF_MONTH,1);
			nDay=-nDay;
			for (int i=0;i<nDay;i++) {
				rollBackToWeekday(date);
				if (t) break;
			}
			if (!t) return;
		}
		//Count from beginning
		date.add(Calendar.MONTH,-1); shiftToNthDay(date,-1);
		for (int i=0;i<nDay;i++) {
			rollForwardToWeekday(date);
			if (t) break;
		}
	}

	/**
	 * Change the scheduleDate to the n'th weekend of the current month, negative
	 * values are count from the last day of the month {@code 1} counting forward and
	 * {@code -1} counting back from the last day of the month.
	 */
	public static void shiftToWeekendOfMonth(Calendar date,int nDay) {
		boolean t = PropertySource.singleIteration;
		if (nDay<0) {
			//Count from end
			date.add(Calendar.MONTH,1);
			date.set(Calendar.DAY_OF_MONTH,1);
			nDay=-nDay;
			for (int i=0;i<nDay;i++) {
				rollBackToWeekend(date);
				if (t) break;
			}
			if (!t) return;
		}
		//Count from beginning
		date.add(Calendar.MONTH,-1); shiftToNthDay(date,-1);
		for (int i=0;i<nDay;i++) {
			rollForwardToWeekend(date);
			if (t) break;
		}
	}

	/**
	 * Change scheduleDate to the nDay of the current month. Positive values count
	 * forward from the first day of the month, negative values count back from the
	 * last day of the month beginning at {@code -1}.
	 */
	public static void shiftToNthDay(Calendar date,int nDay) {
		boolean t = PropertySource.singleIteration;
		int i;
		if (nDay<0) {
			date.add(Calendar.MONTH,1);
			date.set(Calendar.DAY_OF_MONTH,1);
			nDay=-nDay;
			for (i=0;i<nDay;i++) {
				date.add(Calendar.DAY_OF_MONTH,-1);
				if (t) break;
			}
			if (!t) return;
		}
		date.set(Calendar.DAY_OF_MONTH,1);
		for (i=1;i<nDay;i++) {
			date.add(Calendar.DAY_OF_MONTH,1);
			if (t) break;
		}
	}

	/**
	 * Determine if the given Calendar is in a weekday in the n'th week of the month,
	 * negative values are count from the last day of the month.
	 */
	public static boolean isWeekdayOfMonth(Calendar date,int nDay) {
		//Remember the time so it can be restored afterwards
		long origMillis=date.getTimeInMillis();
		shiftToWeekdayOfMonth(date,nDay);
		long aftMillis=date.getTimeInMillis();
		date.setTimeInMillis(origMillis);
		return origMillis==aftMillis;
	}

	/**
	 * Determine if the given Calendar is in a weekend in the n'th week of the month,
	 * negative values are count from the last day of the month.
	 */
	public static boolean isWeekendOfMonth(Calendar date,int nDay) {
		//Remember the time so it can be restored afterwards
		long origMillis=date.getTimeInMillis();
		shiftToWeekendOfMonth(date,nDay);
		long aftMillis=date.getTimeInMillis();
		date.setTimeInMillis(origMillis);
		return origMillis==aftMillis;
	}

	/**
	 * Determine if the given Calendar is in a nDay current month,
	 * when {nDay} is negative return true for the last day of the month
	 * if {@code -1}, the third last day of the month if {@code -3}.
	 */
	public static boolean isDayOfMonth(Calendar date,int nDay) {
		int day=date.get(Calendar.DAY_OF_MONTH);
		if (nDay>0) return day==nDay;
		return day-date.getActualMaximum(Calendar.DAY_OF_MONTH)-1==nDay;
	}

	/**
	 * Determines if the dates are for the same day, irrespective of time, or timezone.
	 */
	public static boolean isSameDay(Calendar date1,Calendar date2) {
		if (SharedCounters.getInstance().isLoggable(2))
			SharedCounters.getInstance().logMessage(2,
			  encodedStrings[1]+date1.get(Calendar.YEAR)+' '+
			  date1.get(Calendar.DAY_OF_YEAR)+' '+
			  date2.get(Calendar.YEAR)+' '+
			  date2.get(Calendar.DAY_OF_YEAR));

		return
		  date1.get(Calendar.YEAR)==date2.get(Calendar.YEAR) &&
		  date1.get(Calendar.DAY_OF_YEAR)==date2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Returns today's date at the given hour and minute, rolled forward to the next
	 * day if that time has already passed. Seconds and milliseconds are left as they are.
	 */
	public static Calendar nextOccurrence(int hour,int minute) {
		GregorianCalendar date=new GregorianCalendar();
		int nowHour=date.get(Calendar.HOUR_OF_DAY);
		int nowMinute=date.get(Calendar.MINUTE);
		if (nowHour>hour||(nowHour==hour&&nowMinute>minute))
			date.add(Calendar.DATE,1);
		date.set(Calendar.HOUR_OF_DAY,hour);
		date.set(Calendar.MINUTE,minute);
		return date;
	}

	/**
	 * Determines if the {@code Calendar} is in the given day-of-week-in-month
	 * ({@code Calendar.DAY_OF_WEEK_IN_MONTH}) of the current month.
	 */
	public static boolean isDayOfWeekInMonth(Calendar calendar, int day) {
		if (day<1 || day>4) {
			//Create a clone and move the calendar to the first found
			Calendar clonedCal=(Calendar)calendar.clone();
			clonedCal.set(Calendar.DAY_OF_WEEK_IN_MONTH,day);
			return clonedCal.get(Calendar.DATE)==calendar.get(Calendar.DATE);
		} else { //Direct comparison
			return calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH)==day;
		}
	} //isDayOfWeekInMonth

	/**
	 * Clears all of the hour, minute, second and millisecond fields of the Calendar
	 * leaving only the date.
	 */
	public static void truncateToDay(Calendar date) {
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Sets the time of this calendar to 23:59:59:999
	 */
	public static void setEndOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}


	//Decoding of the string table
	private static char[] toScrambledChars(String s) {
		char[] ca=s.toCharArray();
		if (ca.length<2) ca[0]^=(char)50;
		return ca;
	}

	private static String unscramble(char[] ca) {
		for (int i=0,n=ca.length;i<n;i++) {
			ca[i]^=(char)((i%5)==0 ? 79:(i%5)==1 ? 120:(i%5)==2 ? 87:(i%5)==3 ? 81 : 50);
		}
		return new String(ca).intern();
	}
}
