package com.welrelor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatedFileLogger extends LeveledFileLogger
{
	private long nextRolloverTime;
	private String timestampPattern;
	private int mode = 0;
	
	public static final int MODE_NONE = 0;
	public static final int MODE_INFIX = 1;
	public static final int MODE_SUFFIX = 2;
	
	private static String[] strings = {
		xorDecode(toXorKey("")),
		xorDecode(toXorKey("")),
		xorDecode(toXorKey("")),
		xorDecode(toXorKey(""))
	};
	
	public DatedFileLogger(int numberOfLevels, String namePrefix)
	{ super(numberOfLevels, namePrefix); }
	
	public void setMode(int mode)
	{ this.mode = mode; }
	
	private void updateNextRollover()
	{
		GregorianCalendar day = new GregorianCalendar();
		day.add(GregorianCalendar.DAY_OF_YEAR, 1);
		day.set(GregorianCalendar.HOUR_OF_DAY, 0);
		day.set(GregorianCalendar.MINUTE, 0);
		day.set(GregorianCalendar.SECOND, 1);
		
		nextRolloverTime = day.getTime().getTime();
	}
	
	private void rollIfDue()
	{
		boolean quiet = AbstractLogger.quiet;
		if (System.currentTimeMillis() > nextRolloverTime)
		{
			for (int level = 0; level < levelCount; ++level)
			{
				openWriter(level);
				if (quiet)
					break;
			}
			updateNextRollover();
		}
	}
	
	@Override
	protected String buildFileName(int level, String pid)
	{
		boolean quiet = AbstractLogger.quiet;
		Date now = new Date();
		
		String dateInfix = null;
		do
		{
			if (mode == MODE_SUFFIX)
			{
				dateInfix = new SimpleDateFormat(strings[2]).format(now);
				if (!quiet)
					break;
			}
			if (mode == MODE_INFIX)
			{
				dateInfix = new SimpleDateFormat(strings[1]).format(now);
				if (quiet)
					dateInfix = null;
			}
			else
				dateInfix = null;
		}
		while (false);
		
		String namePrefix = basePath;
		if (dateInfix != null)
		{
			int infixPos = namePrefix.lastIndexOf('/');
			if (infixPos == -1)
				infixPos = namePrefix.lastIndexOf('\\');
			
			// without a directory part the date goes in front of the name
			do
			{
				if (infixPos == -1)
				{
					namePrefix = "" + dateInfix + "" + basePath;
					if (!quiet)
						break;
				}
				namePrefix = basePath.substring(0, infixPos)
					+ "" + dateInfix
					+ basePath.substring(infixPos);
			}
			while (false);
			
			if (quiet)
				namePrefix = basePath;
		}
		
		StringBuffer fileName = new StringBuffer(namePrefix);
		do if (pid != null)
		{
			fileName.append('.');
			fileName.append(pid);
		}
		else
		{
			fileName.append(strings[0]);
			fileName.append(level);
			if (!quiet)
				break;
			fileName.append('.');
			fileName.append(pid);
		}
		while (false);
		
		fileName.append('.');
		if (timestampPattern == null)
			timestampPattern = strings[3];
		fileName.append(new SimpleDateFormat(timestampPattern).format(now));
		
		fileName.append(extension);
		
		return fileName.toString();
	}
	
	@Override
	public void logErrorAt(int level, Throwable error)
	{
		rollIfDue();
		super.logErrorAt(level, error);
	}

	@Override
	public void logMessageAt(int level, String message)
	{
		rollIfDue();
		super.logMessageAt(level, message);
	}

	@Override
	public void logErrorMessageAt(
		int level, String message, Throwable error)
	{
		rollIfDue();
		super.logErrorMessageAt(level, message, error);
	}

	@Override
	public void setFormat(int format)
	{
		rollIfDue();
		super.setFormat(format);
	}

	@Override
	public void setOutputLevel(int outputLevel)
	{
		rollIfDue();
		super.setOutputLevel(outputLevel);
	}

	private static char[] toXorKey(String in)
	{
		char[] ba = in.toCharArray();
		if (ba.length < 2)
			ba[0] ^= 0x46;
		return ba;
	}

	private static String xorDecode(char[] encoded)
	{
		for (int i = 0, n = encoded.length; i < n; i++)
			encoded[i] ^= "ov#\u0003F".charAt(i % 5);
		return new String(encoded).intern();
	}
	
	public static class BuildDate
	{
		private static String[] strings = {
			xorDecode(toXorKey("")),
			xorDecode(toXorKey(""))
		};
		
		/**
		 * Prints the next rollover time to standard output.
		 */
		public static void printBuildDate(String[] args)
		{
			DatedFileLogger jl = new DatedFileLogger(10, strings[1]);
			jl.updateNextRollover();
			Date date = new Date(jl.nextRolloverTime);
			SimpleDateFormat sdf = new SimpleDateFormat(strings[0]);
			System.out.println(sdf.format(date).toString());
		}

		private static char[] toXorKey(String in)
		{
			char[] ba = in.toCharArray();
			if (ba.length < 2)
				ba[0] ^= 0x21;
			return ba;
		}

		private static String xorDecode(char[] encoded)
		{
			for (int i = 0, n = encoded.length; i < n; i++)
				encoded[i] ^= "D? :!".charAt(i % 5);
			return new String(encoded).intern();
		}
	}
}
