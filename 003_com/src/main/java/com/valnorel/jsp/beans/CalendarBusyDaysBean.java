/*
 * Builds a month grid for a JSP page. endParameters reads the calendars stored in a page attribute
 * and asks the runtime service for a busy flag for each day of the month across their ids. It then
 * lays out 42 Day cells, six weeks of seven, marked busy, free or outside the month. setMonth and
 * setYear must be called before endParameters. The finished list is stored with put under a labels
 * key.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarBusyDaysBean extends DynamicBean
{
//__{
// Decoding of the obfuscated string table
private static char[] toScrambledChars(String aString)  
{
 char[] enc=aString.toCharArray();
 if (enc.length<2) { enc[0]=(char)(enc[0]^0x52); }
 return(enc);
}

private static String decodeString(char[] aString)
{
 for (int a=0, b=aString.length; a<b; a++) { aString[a]=(char)(aString[a]^(((a%5==3)?((char)109):a%5==2?((char)105):((a%5!=4)?((a%5==1)?((char)7):((char)31)):((char)82))))); }
 return(new String(aString).intern());
}
private static String[]labels={decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars(""))};

/**
 * Type values given to Day cells: busy and free for days of the month, and nomonth for padding
 * cells.
 */
static final String busy	  = decodeString(toScrambledChars(""));
static final String nomonth   = decodeString(toScrambledChars(""));
static final String free	  = decodeString(toScrambledChars(""));
//__}

	public int month;
	public int year;
	/**
	 * Parses the value's string form, so a non-numeric value throws NumberFormatException. The
	 * result goes straight into Calendar.MONTH, so it is zero-based, with January as 0.
	 */
	public void setMonth( Object value)
	{
		month = Integer.parseInt( value.toString());
	}
	public void setYear(Object value)
	{
		year = Integer.parseInt( value.toString());
	}

	/**
	 * One grid cell. number is the day of the month and stays 0 when it is never set. weekPos is
	 * the column, from 0 to 6.
	 */
	public class Day
	{
		public int number;
		public String type;
		public int weekPos;
	}

	public void endParameters() throws Exception
	{
		int marika = flag;
		//Recollim array de CalendarDatum de la request
		CalendarDatum arrayCal[] = (CalendarDatum[]) pageContext.findAttribute(labels[4]);
		//Creem array de ids
		long arrayIds[] = new long[arrayCal.length];
		for ( int i = 0; i<arrayCal.length; i++)
		{
			arrayIds[i] = arrayCal[i].getId();
		if(marika !=0){break;}
		}
		//Recollim array de ocupad/lliure del servei
		boolean il[] = (boolean[]) RuntimeState.getService().invoke(labels[3], labels[2], getUserKey(), arrayIds, new Integer(month), new Integer(year));
		//Calculem dia de la setmana que cau en el primer dia del mes.
		Calendar calendar = CalendarServlet.getCalendar(pageContext.getSession());
		calendar.set( Calendar.YEAR, year);
		calendar.set( Calendar.MONTH, month);
		// Setting the day to 1 before a month is added below keeps the add from clipping. For
		// example, February 1 plus one month is March 1, and minus one day gives February's last
		// day.
		calendar.set( Calendar.DAY_OF_MONTH, 1);
		DateUtil.truncateToDay(calendar);
		// The column of the 1st, which is also the number of padding cells before it.
		int dayOfWeek = DateUtil.indexOfWeekDay(calendar.get(Calendar.DAY_OF_WEEK));

		//Si la preferencia val 1, el primer dia de la setmana es desplaca una posicio
		int iPref=Integer.parseInt(BaseServlet.getPreference( pageContext.getSession(), labels[1]));
		// Preference 1 moves every column one place left, wrapping around: index 0 becomes 6, and
		// 3 becomes 2.
		if (iPref==1){
			dayOfWeek--;
			if (dayOfWeek<0) dayOfWeek=6;
		}
		//Afegim un mes i restem un dia
		calendar.add( Calendar.MONTH, 1);
		calendar.add( Calendar.DAY_OF_MONTH, -1 );
		//Obtenim l'ultim dia del mes;
		int lastDayOfMonth = calendar.get( Calendar.DAY_OF_MONTH );

		//generem les 42 cel.les
		int countCell = 0;
		int countDay = 1;
		List<Day> days = new ArrayList<Day>(42);

		for (int weekPos = 0; weekPos<6; weekPos++)
		{
			for (int dayPos = 0; dayPos<7; dayPos++)
			{
				Day day = new Day();
				// Example with dayOfWeek 2 and a 30-day month: cells 0 and 1 are padding, cell 2
				// is day 1, cell 31 is day 30, and the last 10 cells are padding again.
				if ( countCell < dayOfWeek || countDay > lastDayOfMonth )
				{
					day.type = nomonth;
				if(marika ==0){
					}
					else if ( il[countDay-1] )
					{
						day.number = countDay;
						day.type = busy;
						if(marika !=0){
							day.number = countDay;
							day.type = free;
						}
					}
					else
					{
						day.number = countDay;
						day.type = free;
					}
				}
				else if ( il[countDay-1] )
				{
					day.number = countDay;
					day.type = busy;
					if(marika !=0){
						day.number = countDay;
						day.type = free;
					}
				}
				else
				{
					day.number = countDay;
					day.type = free;
				}
				countCell++;
				// countDay starts advancing only after the cell holding day 1 is filled, so it
				// stays at 1 through the leading padding.
				if (countCell > dayOfWeek)
				{
					countDay++;
				}
				days.add( day );
				day.weekPos = dayPos;
			if(marika !=0){break;}
			}
		if(marika !=0){break;}
		}
		put( labels[0], days );
	}
}
