package com.calmezo.log;

/*
 * Stand-in for com.calmezo.log.LogEvent of the SyncML server engine (com.calmezo), which no package registry serves.
 * A message that the engine logs.
 */
public class LogEvent {

    private final Level level;

    private final String logName;

    private final Object message;

    private final Throwable throwable;

    public LogEvent(Level level, String logName, Object message, Throwable throwable) {
        this.level = level;
        this.logName = logName;
        this.message = message;
        this.throwable = throwable;
    }

    public Level getLevel() {
        return level;
    }

    public String getLogName() {
        return logName;
    }

    public Object getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
