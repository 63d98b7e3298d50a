/*
 * Static shortcuts to the logger returned by AbstractLogger.getInstance, which is fetched again on
 * each call. The overloads differ in how many levels they take. The one-level forms use logInfo,
 * logMessage, logUnleveledException, logException and logMessageException. The two- and
 * three-level forms call the logger's matching multi-level methods.
 */
package com.welrelor.util;

public class LogFacade implements StatusCodes {
	public static void log(String msg) {
		AbstractLogger.getInstance().logInfo(msg);
	}

	public static void log(int level, String msg) {
		AbstractLogger.getInstance().logMessage(level,msg);
	}

	public static void logAt(int level1, int level2, String msg) {
		AbstractLogger.getInstance()
			.logToTwoLevels(level1,level2,msg);
	}
	/**
	 * Sends a message together with a throwable to both levels in one call.
	 */
	public static void logAt(int level1, int level2, String msg, Throwable t) {
		AbstractLogger.getInstance()
			.logMessageAndExceptionToTwoLevels(level1,level2,msg,t);
	}
	public static void logAt(int level1, int level2, int level3, String msg) {
		AbstractLogger.getInstance()
			.logToThreeLevels(level1,level2,level3,msg);
	}
	public static void logAt(int level1, int level2, int level3, String msg, Throwable t) {
		AbstractLogger.getInstance()
			.logMessageAndExceptionToThreeLevels(level1,level2,level3,msg,t);
	}

	/**
	 * With no level, the throwable goes through logUnleveledException.
	 */
	public static void logError(Throwable th) {
		AbstractLogger.getInstance().logUnleveledException(th);
	}
	public static void logError(int level, Throwable th) {
		AbstractLogger.getInstance().logException(level,th);
	}
	public static void logError(int level, String msg, Throwable th) {
		AbstractLogger.getInstance().logMessageException(level,msg,th);
	}
	public static void logError(int level1,int level2, Throwable th) {
		AbstractLogger.getInstance()
			.logExceptionToTwoLevels(level1,level2,th);
	}
	public static void logError(int level1,int level2, int level3, Throwable th) {
		AbstractLogger.getInstance()
			.logExceptionToThreeLevels(level1,level2,level3,th);
	}
	/**
	 * Reports whether the current logger accepts messages at this level.
	 */
	public static boolean isEnabled(int level) {
		return AbstractLogger.getInstance().isLoggable(level);
	}
}
