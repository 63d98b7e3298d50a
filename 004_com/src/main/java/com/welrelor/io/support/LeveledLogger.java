/*
 * Declares a logger with five levels (error, warn, info, debug, trace), each with a message form,
 * a message-plus-throwable form and an enabled check, plus a call that derives a prefixed logger.
 */
package com.welrelor.io.support;

public interface LeveledLogger {

	void error(String msg);
	void error(String msg, Throwable ex);
	boolean isErrorEnabled();

	void warn(String msg);
	void warn(String msg, Throwable ex);
	boolean isWarnEnabled();

	void info(String msg);
	void info(String msg, Throwable ex);
	boolean isInfoEnabled();

	void debug(String msg);
	void debug(String msg, Throwable ex);
	boolean isDebugEnabled();

	void trace(String msg);
	void trace(String msg, Throwable ex);
	boolean isTraceEnabled();

	LeveledLogger withPrefix(String p);

}
