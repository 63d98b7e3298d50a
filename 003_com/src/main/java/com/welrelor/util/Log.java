/*
 * Static forwarders to the logger returned by AbstractLogger.getInstance(); each method makes one
 * call on that instance and keeps no state apart from the quit flag. Several names are aliases:
 * the log overloads and logMessage(int, String), logError(int, String, Throwable) and logException
 * route to logLevel, logMessageAndError and logErrorAtLevel. Variants with one or two int codes
 * reach separate logger methods that take the codes ahead of the message.
 */
package com.welrelor.util;

/**
 * Static shortcuts to the shared logger instance.
 */

public class Log implements ResultCodes {

	// a flag that callers read to leave their loops after one pass
	public static boolean quit;

	// the same shortcuts under the names that other callers use
	public static void log (int level, String msg) {
		logLevel (level, msg);
	}

	public static void log (int level, Throwable t) {
		logErrorAtLevel (level, t);
	}

	public static void log (int level, String msg, Throwable t) {
		logMessageAndError (level, msg, t);
	}

	public static void logMessage (int level, String msg) {
		logLevel (level, msg);
	}

	public static void logError (int level, String msg, Throwable t) {
		logMessageAndError (level, msg, t);
	}

	public static void logException (int level, Throwable t) {
		logErrorAtLevel (level, t);
	}

	/**
	 * Uses the logger's default level, since no level is given.
	 */
	public static void logMessage (String msg) {
		AbstractLogger.getInstance ().logDefault (msg);
	}
	
	public static void logLevel (int level, String msg) {
		AbstractLogger.getInstance ().logMessageAt (level, msg);
	}
	
	/**
	 * One code reaches logTwo, and logWithTwoCodes reaches logThree; the WithError forms add the
	 * throwable.
	 */
	public static void logWithCode (int level, int code, String msg) {
		AbstractLogger.getInstance ().logTwo (level, code, msg);
	}

	public static void logWithCodeAndError (int level, int code, String msg, Throwable t) {
		AbstractLogger.getInstance ().logTwoWithError (level, code, msg, t);
	}

	public static void logWithTwoCodes (int level, int code1, int code2, String msg) {
		AbstractLogger.getInstance ().logThree (level, code1, code2, msg);
	}

	public static void logWithTwoCodesAndError (int level, int code1, int code2, String msg, Throwable t) {
		AbstractLogger.getInstance ().logThreeWithError (level, code1, code2, msg, t);
	}
	
	public static void logError (Throwable t) {
		AbstractLogger.getInstance ().logError (t);
	}
	
	public static void logErrorAtLevel (int level, Throwable t) {
		AbstractLogger.getInstance ().logErrorAt (level, t);
	}
	
	public static void logMessageAndError (int level, String msg, Throwable t) {
		AbstractLogger.getInstance ().logErrorMessageAt (level, msg, t);
	}
	
	/**
	 * Throwable-only counterparts of the code variants, going to logErrorTwo and logErrorThree.
	 */
	public static void logErrorWithCode (int level, int code, Throwable t) {
		AbstractLogger.getInstance ().logErrorTwo (level, code, t);
	}
	
	public static void logErrorWithTwoCodes (int level, int code1, int code2, Throwable t) {
		AbstractLogger.getInstance ().logErrorThree (level, code1, code2, t);
	}
	
	/**
	 * Answers with the instance's isLoggable; for LeveledFileLogger that is true only when the
	 * level's slot is open.
	 */
	public static boolean isLevelEnabled (int level) {
		return AbstractLogger.getInstance ().isLoggable (level);
	}
}
