package com.welrelor.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * This implementaion of a Logger, prints the time of logging (using a formatter)
 * and also prints the name of the thread that is logging the message.
 */
public class LoggerImpl extends Logger {

	/**
	 * Flag to indicate whether the logger is active or not.
	 */
	protected boolean isLoggingFlag;

	/**
	 * The underlying writer.
	 */
	protected PrintWriter writer;

	/**
	 * Tells whether logging for each flag is active or not.
	 */
	protected boolean[] flags;

	/**
	 * The headers for each flag. Must be indexed by the flag number.
	 */
	protected String headers[];

	/**
	 * Number of flags in the logger. Passed in the constructor.
	 */
	protected int maxFlags;

	/**
	 * Tells whether this logger must include the time stamp in the
	 * output or not.
	 */
	protected boolean useTimeStamp;

	/**
	 * Default constructor for this Logger implementation.
	 * The date format defaults to <code>[yyyy-MM-dd HH:mm:ss.SSS]</code>
	 * and the number of flags supported is 256.
	 */
	public LoggerImpl() {
		init(256);
	}

	/**
	 * Creates a new Logger with <code>maxFlags</code> flags.
	 * The date format defaults to <code>[yyyy-MM-dd HH:mm:ss.SSS]</code>.
	 *
	 * @param maxFlags Number of flags supported by the logger.
	 */
	public LoggerImpl(int maxFlags) {
		init(maxFlags);
	}

	private boolean useHeader = true;

	void setUseHeader(boolean use) {
		useHeader = use;
	}

	/**
	 * Initializes the flag tables, the date format and enables logging.
	 * Called by the constructors.
	 */
	private void init(int flagCount) {

		this.maxFlags = flagCount;

		// flagCount fixes the valid flag range at 0..flagCount-1. Nothing in this class resizes
		// these tables.
		this.flags = new boolean[flagCount];
		this.headers = new String[flagCount];

		setDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
		setLogging(true);
	}

	/**
	 * Sets the date format for printing the timestamp in the
	 * measure time of this logger is enabled.
	 * This value must be a valid date format for the
	 * {@link java.text.SimpleDateFormat#SimpleDateFormat(String)}
	 * constructor.
	 *
	 * @param dateFormat The date format.
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = new java.text.SimpleDateFormat(dateFormat);
	}

	/**
	 * The date formatter used in this class.
	 */
	protected java.text.SimpleDateFormat dateFormat;

	/**
	 * Sets the underlying writer for this Logger.
	 * Any previous output is not affected. If there was any
	 * previous writer, it is flushed but not closed, since closing it
	 * would also close its underlying stream, which may be System.out.
	 */
	public void setWriter(Writer out) {
		//flush the previous writer if any.
		if (writer != null)
			writer.flush();

		// The PrintWriter is not autoflushing; the log methods flush it themselves.
		writer = new PrintWriter(out);
	}

	/**
	 * Sets the underlying writer for this Logger given an output strem.
	 * Note that this is equivalent to call
	 * {@link #setWriter (Writer)}
	 * with an {@link OutputStreamWriter}.
	 * <p> 
	 * This method uses the default encoding. In order
	 * to have more control over character encoding, the 
	 * caller must use {@link #setWriter (Writer)}.
	 */
	public void setWriter(OutputStream stream) {
		// The OutputStreamWriter uses the platform default charset.
		setWriter(new OutputStreamWriter(stream));
	}

    /**
     * Gets the writer for this logger. If no writer has been set,
     * returns null.
     */
    public Writer getWriter() {
        return writer;
    }

	/**
	 *
	 * Sets the logging activity for this logger. Note that when logging
	 * is disabled, nothing is logged even if a flag is set.
	 *
	 * @param logging if true, logging is enabled for this logger. If false,
	 * no logging is made at all by this logger.
	 */
	public void setLogging(boolean logging) {
		this.isLoggingFlag = logging;
	}

	/**
	 * Sets a single flag for this Logger. The flag will be set with a null
	 * header. A flag of -1 sets all flags.
	 *
	 * @param flag The flag to set.
	 */
	public void setFlag(int flag) {

		if (flag == LOG_ALL) {
			// Each flag goes through setFlag(i, null), so any header set before on any flag is
			// cleared.
			for (int i = 0; i < flags.length; i++)
				setFlag(i);
		}
		else
			setFlag(flag, null);
	}

	/**
	 * Sets a single flag for this Logger with a header.
	 *
	 * @param flag The flag to set.
	 * @param header The header.
	 */
	public void setFlag(int flag, String header) {
		//a flag was set
		flags[flag] = true;

		if (header == null)
			headers[flag] = null;
		else
			headers[flag] = header + ": ";
	}

	/**
	 * Resets a single flag for this Logger.
	 *
	 * Notice that when a flag is not set, no log appears from the
	 * underlying log methods. This is useful to give a priority level
	 * for the information being printed to the log.
	 *
	 * @param flag The flag to reset.
	 */
	public void resetFlag(int flag) {
		flags[flag] = false;
	}

	/**
	 * Tells whether a given flag is set or not.
	 *
	 * @param flag The flag to be queried about.
	 * @return <code>true</code> if the flag is set, false otherwise.
	 */
	public boolean isFlagSet(int flag) {
		return flags[flag];
	}

	/**
	 * Sets the time stamp use flag.
	 *
	 * When set to true, when logging information, the time will be printed
	 * as well before the contents.
	 */
	public void setUseTimeStamp(boolean useTimeStamp) {
		this.useTimeStamp = useTimeStamp;
	}

	/**
	 * Internal print of the date. Calls printDate with LOG_ALL (all flags).
	 */
	protected void internalPrintDate() {

		// Passes LOG_ALL so printDate skips its own flag check. The caller has already checked the
		// flag.
		if (useTimeStamp)
			printDate(LOG_ALL);
	}

	/**
	 * Prints the formatted current time followed by the name of the
	 * current thread in brackets, without a new line.
	 *
	 * @param flag the flag to consider when printing the date.
	 */
	public void printDate(int flag) {

		if (!isLoggingFlag)
			return;

		//Don't print time if writer is null.
		if (writer == null)
			return;

		if (flag == LOG_ALL || isFlagSet(flag)) {
			java.util.Date date = new java.util.Date();
			java.text.SimpleDateFormat format = dateFormat;
			String strDate;
			synchronized (format) {
				strDate = format.format(date);
			}
			// No line break follows, so the thread name, header and message continue on the same
			// line.
			writer.print(strDate);

			//Goody from the multithreaded world,
			//print the name of the thread.
			writer.print('[' + Thread.currentThread().getName() + ']');

		}
	}

	/**
	 * Returns the header of the flag, or "ALL" if flag == -1.
	 *
	 * @param flag the flag to get the header from.
	 */
    public String getHeader (int flag) {

        if (flag == LOG_ALL)
            return "ALL";

        return headers[flag];
    }

	/**
	 * Prints the header of the flag if any.
	 */
	protected void printHeader(int flag) {

		if (this.useHeader) {
			String header = getHeader (flag);

			if (header != null) {
				writer.print(header);
			}
		}
	}

	//
	// Log Methods
	//

	/**
	 * Logs a message.
	 */
	public void log(int flag, String msg) {
		log(flag, msg, null);
	}

	/**
	 * Gets the message from an exception, prefixed with the exception
	 * class name when the class is not one of the application's own.
	 */
	private String getMessage (Throwable e) {

		String msg = e.getMessage();

		// An exception with no message is logged as its class name only.
		if (msg == null)
				return e.getClass().getName();

		// Messages from com.welrelor or com.valnorel classes are logged alone. An IOException with
		// message "x" becomes "java.io.IOException: x".
		String className = e.getClass().getName();

		//Classes from com.welrelor or com.valnorel are not prefixed with their name.
		if (!className.startsWith ("com.welrelor") && !className.startsWith ("com.valnorel"))
			return e.getClass().getName() + ": " + msg;
		else
			return msg;
	}

	/**
	 * Logs a throwable.
	 */
	public void log(int flag, Throwable e) {
		log (flag, null, e);
	}

	/**
	 * Logs a message and a throwable.
	 */
	public void log(int flag, String msg, Throwable e) {
		if (!isLoggingFlag)
			return;

		//return if no writer found.
		if (writer == null)
			return;

		// LOG_ALL skips the flag table and logs whatever flags are set. Any other value must lie
		// in 0..maxFlags-1, or the array access throws ArrayIndexOutOfBoundsException.
		if (flag == LOG_ALL || isFlagSet(flag)) {
			internalPrintDate();
			printHeader(flag);

			if (msg != null)
				writer.println(msg);

			// A throwable is written as a full stack trace when FLAG_LOG_STACK_TRACES is set or
			// the flag is LOG_INTERNAL_ERROR; any other flag gets only the single line from getMessage.
			if (e != null) {
				//print the stack throwable header
				if (FLAG_LOG_STACK_TRACES || flag == LOG_INTERNAL_ERROR) {
					writer.print(stackTraceheader);
					e.printStackTrace(writer);
				} else
					writer.println (getMessage (e));
			}

			// The PrintWriter is built without autoflush, so each entry is flushed here to reach
			// the output at once.
			writer.flush();
		}
	}

	private static String dashLine = "----------------------------------------------------------------------";

	/**
	 * Prints a dash line.
	 */
	public void printSeparator(int flag) {
		if (!isLoggingFlag)
			return;

		//return if no writer found.
		if (writer == null)
			return;

		if (flag == LOG_ALL || isFlagSet(flag)) {
			writer.println(dashLine);
			writer.flush();
		}
	}

	/**
	 * Closes this logger.
	 */
	public void close() {
		if (writer != null) {
			writer.flush();
			writer.close();
		}
	}
}
