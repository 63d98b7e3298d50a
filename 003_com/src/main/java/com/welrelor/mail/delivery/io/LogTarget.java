package com.welrelor.mail.delivery.io;

public interface LogTarget {

	void logTrace(String message);
	void logTrace(String message, Throwable ex);
	boolean isTraceEnabled();
	
	void logDebug(String message);
	void logDebug(String message, Throwable ex);
	boolean isDebugEnabled();
	
	void logInfo(String message);
	void logInfo(String message, Throwable ex);
	boolean isInfoEnabled();
	
	void logWarn(String message);
	void logWarn(String message, Throwable ex);
	boolean isWarnEnabled();
	
	void logError(String message);
	void logError(String message, Throwable ex);
	boolean isErrorEnabled();
	
	public LogTarget withTag(String tag);

}
