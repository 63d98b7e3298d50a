package com.welrelor.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple Logger class, using concepts such as
 * <code>Flags</code>. Each flag represents
 * a log entry type, and is used to specify which logs to print and which
 * to ignore. The default behaviour is to ignore all log messages
 * unless <code>setFlag(-1)</code> is called, which turns logging on for
 * all flags.
 *
 */
public class LoggerImpl extends Logger {
    protected boolean isLoggingFlag;
    protected PrintWriter writer;
    protected boolean flags[];
    protected String headers[];
    protected int maxFlags;
    protected boolean useTimeStamp;
    protected SimpleDateFormat dateFormat;
    private static String dashLine =
    "----------------------------------------------------------------------";
    private boolean useHeader = true;

    public LoggerImpl() {
	init(256);
    }

    /**
     * Constructor.
     *
     * @param maxFlags The maximum number of flags this logger
     * should be able to accept.
     */
    public LoggerImpl(int maxFlags) {
	init(maxFlags);
    }

    void setUseHeader(boolean use) {
	useHeader = use;
    }

    /**
     * Logging starts enabled but with no writer and every flag off, so nothing is printed until
     * setWriter and setFlag are called.
     */
    private void init(int maxFlags) {
	this.maxFlags = maxFlags;
	flags = new boolean[maxFlags];
	headers = new String[maxFlags];
	setDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
	setLogging(true);
    }

    public void setDateFormat(String pattern) {
        dateFormat = new SimpleDateFormat(pattern);
    }

    /**
     * @param writer (probably a <code>FileWriter</code> or outputstreamwriter) to write log data to.
     */
    public void setWriter(Writer writer) {
        // The previous writer is flushed but not closed, since closing it would also close its
        // underlying stream, which may be System.out.
        if (this.writer != null) {
            this.writer.flush();
        }
        this.writer = new PrintWriter(writer);
    }

    /**
     * @param stream (probably System.out) to write log data to.
     */
    public void setWriter(OutputStream stream) {
	setWriter(new OutputStreamWriter(stream));
    }

    public Writer getWriter() {
	return writer;
    }

    public void setLogging(boolean logging) {
	this.isLoggingFlag = logging;
    }

    public void setFlag(int flag) {
	// LOG_ALL goes through setFlag(i, null) for each flag, which wipes any header set earlier.
	if (flag == LOG_ALL) {
	    for (int i=0; i<flags.length; i++) {
		setFlag(i);
	    }
	} else {
	    setFlag(flag, null);
	}
    }

    public void setFlag(int flag, String header) {
	// Valid flags run from 0 to maxFlags - 1. Anything else, including negatives other than -1 in
	// setFlag(int), throws ArrayIndexOutOfBoundsException. The same holds in resetFlag and
	// isFlagSet.
	flags[flag] = true;
	if (header == null) {
	    headers[flag] = null;
	} else {
	    // For example, header "POP" is stored as "POP: ".
	    headers[flag] = new StringBuffer().append(header).append(": ").toString();
	}
    }

    public void resetFlag(int flag) {
	flags[flag] = false;
    }

    public boolean isFlagSet(int flag) {
	return flags[flag];
    }

    public void setUseTimeStamp(boolean use) {
	useTimeStamp = use;
    }

    protected void internalPrintDate() {
        if (useTimeStamp) {
            // Uses LOG_ALL so that only the logging and writer checks apply; the caller has
            // already checked the flag.
            printDate(LOG_ALL);
        }
    }

    public void printDate(int flag) {
        if (isLoggingFlag && writer != null &&
	    (flag == LOG_ALL || isFlagSet(flag))) {
            Date now = new Date();
            String d = dateFormat.format(now);
            writer.print(d);
            // The thread name follows the date with no space, as "[date][main]".
            writer.print(new StringBuffer().append('[').append(Thread.currentThread().getName()).append(']').toString());
        }
    }

    public String getHeader(int flag) {
	if (flag == LOG_ALL) {
	    // LOG_ALL never indexes the arrays. Its header is returned without the ": " suffix that
	    // the other headers get.
	    return "ALL";
	} else {
	    return headers[flag];
	}
    }

    protected void printHeader(int flag) {
	if (useHeader) {
	    String h = getHeader(flag);
	    if (h != null) {
		writer.print(h);
	    }
	}
    }

    public void log(int flag, String msg) {
	log(flag, msg, null);
    }

    /**
     * Returns the exception message, prefixed with the exception's
     * class name unless it is one of the application's own classes.
     */
    private String getMessage(Throwable t) {
	// Used only when stack traces are off. A null message becomes the class name alone, and
	// classes under com.welrelor or com.valnorel show their message without the class name.
	String msg = t.getMessage();
	if (msg == null) {
	    msg = t.getClass().getName();
	} else {
	    String className = t.getClass().getName();
	    if (!className.startsWith("com.welrelor") &&
		!className.startsWith("com.valnorel")) {
		msg = new StringBuffer().append(t.getClass().getName()).append(": ").append(msg).toString();
	    }
	}
	return msg;
    }

    public void log(int flag, Throwable t) {
	log(flag, null, t);
    }

    public void log(int flag, String msg, Throwable t) {
	if (isLoggingFlag &&
	    (flag == LOG_ALL || isFlagSet(flag)) &&
	    writer != null) {

	    // The entry is written as timestamp, header, message and then the exception, and flushed
	    // as a whole.
	    internalPrintDate();
	    printHeader(flag);
	    if (msg != null) {
		writer.println(msg);
	    }
	    if (t != null) {
		if (FLAG_LOG_STACK_TRACES || flag == Logger.LOG_INTERNAL_ERROR) {
		    // dump the call stack
		    writer.print(stackTraceheader);
		    t.printStackTrace(writer);
		} else {
		    writer.println(getMessage(t));
		}
	    }
	    writer.flush();
	}
    }

    public void printSeparator(int flag) {
        if (isLoggingFlag &&
	    (flag == LOG_ALL || isFlagSet(flag)) &&
	    writer != null) {

            writer.println(dashLine);
            writer.flush();
        }
    }

    public void close() {
        // The field stays non-null after closing. Later output goes to a closed PrintWriter, which
        // drops it without throwing.
        if (writer != null) {
            writer.flush();
            writer.close();
        }
    }
}
