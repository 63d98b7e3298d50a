/*
 * Builds and configures a logger from typed properties. createLogger picks a file logger, a
 * console logger, or a TeeLogger built from both, and then applyConfig sets the levels from
 * boolean keys. applyConfigValue and lookupValue share the static valuesByIndex array, which maps
 * a level number to the key name that configured it. createLogger sizes that array from the
 * configured pointer base.
 */
package com.welrelor.util;

import java.io.FileWriter;
import java.util.Date;

public class LogConfig
{
	/**
	 * Maps a level number to its key name. applyConfigValue writes it, lookupValue reads it, and
	 * each createLogger call replaces it.
	 */
	private static String[] valuesByIndex;
	
	private static String[] strings = {
		xorDecode(toXorKey("")),
		xorDecode(toXorKey("")),
		xorDecode(toXorKey("")),
		xorDecode(toXorKey("")),
		xorDecode(toXorKey("")),
		xorDecode(toXorKey("")),
		xorDecode(toXorKey("")),
		xorDecode(toXorKey("")),
		xorDecode(toXorKey("")),
		xorDecode(toXorKey(""))
	};
	static String levelOneKey = xorDecode(toXorKey(""));
	static String levelTwoKey = xorDecode(toXorKey(""));
	static String levelZeroKey = xorDecode(toXorKey(""));
	static String levelThreeKey = xorDecode(toXorKey(""));
	static String levelFourKey = xorDecode(toXorKey(""));
	
	/**
	 * When the key is set true, the level is enabled and the key name is logged; otherwise that
	 * level is masked. In both cases the key name is then recorded under the level for
	 * lookupValue.
	 */
	public static void applyConfigValue(
		AbstractLogger logger, TypedProperties config, String keyName, int level)
		throws Exception
	{
		if (config.isTrueChecked(keyName, false))
		{
			logger.logAtLevel(level, keyName);
			if (AbstractLogger.quiet)
				logger.setMask(level);
		}
		else
			logger.setMask(level);

		// Lazy allocation covers calls made before createLogger has sized the array.
		if (valuesByIndex == null)
			valuesByIndex = new String[256];
		
		// A negative level is not recorded. A level at or past the array length throws
		// ArrayIndexOutOfBoundsException.
		if (level >= 0)
			valuesByIndex[level] = keyName;
	}
	
	/**
	 * Level -1 is answered with strings[1], the same key that applyConfig checks before setting
	 * level -1. Any level with nothing recorded yields strings[0].
	 */
	public static String lookupValue(int level)
	{
		String keyName;
		if (level == -1)
		{
			keyName = strings[1];
			if (AbstractLogger.quiet)
				keyName = valuesByIndex[level];
		}
		else
			keyName = valuesByIndex[level];
		if (keyName == null)
			keyName = strings[0];
		return keyName;
	}
	
	/**
	 * When the strings[1] key is true, the logger is set to level -1 and the per-level keys are
	 * skipped. Otherwise the five keys are applied in turn to levels 1, 2, 0, 3 and 4.
	 */
	public static void applyConfig(TypedProperties config, AbstractLogger logger)
		throws Exception
	{
		do
		{
			if (config.isTrueChecked(strings[1], false))
			{
				logger.setLevel(-1);
				if (!AbstractLogger.quiet)
					break;
			}
			applyConfigValue(logger, config, levelOneKey, 1);
			applyConfigValue(logger, config, levelTwoKey, 2);
			applyConfigValue(logger, config, levelZeroKey, 0);
			applyConfigValue(logger, config, levelThreeKey, 3);
			applyConfigValue(logger, config, levelFourKey, 4);
		}
		while (false);
		// The output level is set only after the levels, and then a line carrying the current date
		// is written.
		logger.setOutputLevel(-1);
		logger.logDefault(strings[9] + new Date());
	}
	
	/**
	 * Returns null when neither a file name nor the console flag is configured, and in that case
	 * no configuration is applied.
	 */
	public static AbstractLogger createLogger(TypedProperties config)
		throws Exception
	{
		AbstractLogger logger = null;
		
		AbstractLogger fileLogger = null;
		AbstractLogger consoleLogger = null;
		
		// A missing or zero pointer base becomes 256, and any other value below 256 throws. For
		// example, 100 throws, while 512 gives valuesByIndex 512 slots.
		int pointerBase = config.getIntChecked(strings[3], false);
		if (pointerBase == 0)
			pointerBase = 256;
		
		if (pointerBase >= 256)
			valuesByIndex = new String[pointerBase];
		else
			throw new Exception(
				config.qualifiedKey(strings[3]) + strings[8]);
		
		// The strings[7] name takes precedence and appends to one fixed file. Only when it is
		// absent does the strings[2] name produce a DatedFileLogger.
		String fileName = config.getStringChecked(strings[7], false);
		if (fileName != null)
		{
			PrintWriterLogger fl = new PrintWriterLogger(pointerBase);
			fl.setWriter(new FileWriter(fileName, true));
			fileLogger = fl;
		}
		else
		{
			fileName = config.getStringChecked(strings[2], false);
			if (fileName != null)
				fileLogger = new DatedFileLogger(pointerBase, fileName);
		}
		
		if (config.isTrueChecked(strings[6], false))
		{
			PrintWriterLogger cl = new PrintWriterLogger();
			cl.setOutputStream(System.out);
			consoleLogger = cl;
		}
		
		if (fileLogger != null && consoleLogger != null)
			logger = new TeeLogger(fileLogger, consoleLogger);
		else if (fileLogger != null)
			logger = fileLogger;
		else if (consoleLogger != null)
			logger = consoleLogger;
			
		if (logger != null)
		{
			applyConfig(config, logger);
			// Quiet mode is set only after applyConfig has run. The optional message is then
			// logged with quiet mode on.
			if (config.isTrueChecked(strings[4], false))
			{
				logger.setQuiet(true);
				String message = config.getStringChecked(strings[5], false);
				if (message != null)
					logger.logMessage(message);
			}
		}
		
		return logger;
	}
	
	private static char[] toXorKey(String in)
	{
		char[] ba = in.toCharArray();
		if (ba.length < 2)
			ba[0] ^= 0x2c;
		return ba;
	}

	private static String xorDecode(char[] encoded)
	{
		for (int i = 0, n = encoded.length; i < n; i++)
			encoded[i] ^= "t\u0014)\u001d,".charAt(i % 5);
		return new String(encoded).intern();
	}
}
