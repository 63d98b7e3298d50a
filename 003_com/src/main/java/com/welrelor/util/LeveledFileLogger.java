/*
 * Keeps one PrintWriterLogger per level index, each writing to its own file whose path is base
 * path plus per-level name plus extension, opened for append. Level slots start empty and are
 * filled by setLevel or logAtLevel, or on first write once auto-creation is on. Level -1 sends a
 * logging call to every open level, while any other index goes to that one slot. Changing the base
 * path or extension reopens the writers of open levels, and setMask closes one level. Most loops
 * read the shared AbstractLogger.quiet flag and stop after the first slot when it is set.
 */
package com.welrelor.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes each log level to its own file, opened in append mode when the
 * level is first used.
 */

public class LeveledFileLogger extends AbstractLogger {

	/**
	 * Slots indexed by level, where null means the level is not open; the length is fixed by the
	 * constructor, so every level argument must lie in 0..levels-1 or the array access throws.
	 */
	protected AbstractLogger[] loggers;
	/**
	 * Per-level name given to createLevel, kept so openWriter can rebuild the same file path after
	 * the base path or extension changes.
	 */
	private String[] fileNames;

	protected int levelCount;
	/**
	 * Gate read by isEnabled; the constructor sets it true through setVerbose, and every write
	 * method returns at once while it is false.
	 */
	private boolean enabled2;
	
	protected String basePath;
	/**
	 * Last string passed to logMessage, written first into each level created afterwards, so late
	 * levels start with the same header.
	 */
	private String header = constants[1];

	/**
	 * Value last passed to setQuiet, handed on to each level created later.
	 */
	private boolean autoFlush;
	/**
	 * Set only by logAtLevel(-1); once true, ensureLevel opens a missing level on its first write
	 * instead of dropping the call.
	 */
	private boolean autoCreate;

	/**
	 * Stops reportIoError from re-entering logError while it is already reporting an earlier IO
	 * error.
	 */
	private boolean inErrorHandler;

	protected String extension;

	private static String[] constants = {
		xorDecode (xorChars ("")),
		xorDecode (xorChars ("")),
		xorDecode (xorChars ("")),
	};
	
	/**
	 * Generates a Logger that can handle all of the methods a PrintWriterLogger
	 * implements. The number of streams managed is determined by the "levels"
	 * parameter.
	 */
	public LeveledFileLogger (int levels, String basePath) {
		loggers = new AbstractLogger[levels];
		fileNames = new String[levels];
		this.levelCount = levels;
		// Both fields are still null here, so these setters only store their values and open no
		// files.
		setBasePath (basePath);
		setExtension (constants[0]);
		setVerbose (true);
	}
	
	public void setBasePath  (String basePath) {
		boolean b = AbstractLogger.quiet;
		// Reopen the level files only when the base path really changes.
		if (this.basePath != null) {
			if (this.basePath.equals (basePath)) {
				return;
			}
			// Assigned before reopening because openWriter builds each path from this.basePath.
			this.basePath = basePath;
			for (int i = 0; i < levelCount; i++) {
				openWriter (i);
				if (b) {
					break;
				}
			}
		}
		this.basePath = basePath;
	}
	
	public void setExtension (String extension) {
		boolean b = AbstractLogger.quiet;
		// The first call, with extension still null, only stores the value; later changes reopen
		// every open level under the new extension.
		if (this.extension != null && !this.extension.equals (extension)) {
			this.extension = extension;

			for (int i = 0; i < levelCount; i++) {
				openWriter (i);
				if (b) {
					break;
				}
			}
			if (b) {
				return;
			}
		}
		this.extension = extension;
	}

	/**
	 * Points an already open level at a fresh appending FileWriter for its current path; levels
	 * that are not open are left alone.
	 */
	protected void openWriter (int level) {
		AbstractLogger log = loggers[level];
		if (log == null) {
			return;
		}

		try {
			PrintWriterLogger writerLog = (PrintWriterLogger) loggers[level];
			String levelName = buildFileName (level, fileNames[level]);
			// Missing parent directories are created before the file is opened for append.
			new File (levelName).getParentFile ().mkdirs ();
			writerLog.setWriter (new FileWriter (levelName, true));
		} catch (IOException e) {
			reportIoError (e);
		}
	}
	
	@Override
	public void logMessage (String s) {
		boolean b = AbstractLogger.quiet;
		// Stored so that levels created later also receive this string.
		header = s;
		for (int i = 0; i < levelCount; i++) {
			if (loggers[i] != null) {
				loggers[i].logMessage (s);
			}
			if (b) {
				break;
			}
		}
	}
	
	@Override
	public void setVerbose (boolean display) {
		enabled2 = display;
	}
	
	public boolean isEnabled () {
		return enabled2;
	}
	
	@Override
	public void setLevel (int level) {
		// Opens the level with a null name, so buildFileName picks the default name.
		logAtLevel (level, null);
	}
	
	@Override
	public void logAtLevel (int level, String levelFile) {
		// Level -1 only turns on auto-creation and, with the quiet flag clear, returns without
		// opening anything.
		if (level == -1) {
			autoCreate = true;
			if (!quiet) {
				return;
			}
		}
		// An open level keeps its file, so a second call with another name has no effect.
		if (loggers[level] != null) {
			return;
		}

		createLevel (level, levelFile);

	}
	
	/**
	 * With a null name and the quiet flag clear, the default name is a constant prefix followed by
	 * the level number, so level 3 ends in "3". Otherwise the name is taken by string
	 * concatenation. Parts are joined with no separator, so basePath "logs/" and name "err" give
	 * "logs/err" plus the extension, and the base path must carry its own trailing separator.
	 */
	protected String buildFileName (int level, String levelFile) {
		if (levelFile == null && !quiet) {
			levelFile = constants[2] + level;
		} else {
			levelFile = ("" + levelFile);
		}
		
		return basePath + levelFile + extension;
	}

	protected void reportIoError (IOException e) {
		e.printStackTrace ();
		// The stack trace is printed every time, but logError runs only when no report is already
		// in progress.
		if (!inErrorHandler) {
			inErrorHandler = true;
			logError (e);
			inErrorHandler = false;
		}
	}
	
	/**
	 * The new logger has its prefix off, takes the stored quiet value and header, then its level,
	 * and finally its file. The slot is filled only after the file opens, so an IO failure leaves
	 * the level closed even though its name is already recorded.
	 */
	protected void createLevel (int level, String levelFile)  {
			try {
				PrintWriterLogger writerLog = new PrintWriterLogger (levelCount);
				writerLog.setShowPrefix (false);
				writerLog.setQuiet (autoFlush);
				writerLog.logMessage (header);
				fileNames[level] = levelFile;
				writerLog.setLevel (level);
				String levelName = buildFileName (level, levelFile);
				new File (levelName).getParentFile ().mkdirs ();
				writerLog.setWriter (new FileWriter (levelName, true));
				loggers[level] = writerLog;
			} catch (IOException e) {
				reportIoError (e);
			}

	}

	/**
	 * Tells the write methods whether the slot can be used, opening it under the default name
	 * first when auto-creation is on.
	 */
	private boolean ensureLevel (int level) {
		if (loggers[level] != null) {
			return true;
		} else if (autoCreate) {
			createLevel (level, null);
			return true;
		}

		return false;
	}

	@Override
	public void setMask (int levels) {
		// The argument is a single level index: that sub-logger gets mask 0 and is flushed, then
		// its slot and name are cleared, so isLoggable turns false for it.
		AbstractLogger logger = loggers[levels];
		if (logger != null) {
			logger.setMask (0);
			logger.flush ();
			loggers[levels] = null;
			fileNames[levels] = null;
		}
	}


	@Override
	public boolean isLoggable (int level) {
		// Reports only whether the slot is open; the enabled flag is not consulted.
		return loggers[level] != null;
	}
	
	@Override
	public void setQuiet (boolean auto) {
		boolean b = AbstractLogger.quiet;
		autoFlush = auto;
		for (int i = 0; i < levelCount; i++) {
			if (loggers[i] != null) {
				// Open levels take the new value now, and levels created later take it from
				// autoFlush.
				loggers[i].setQuiet (auto);
			}
			if (b) {
				break;
			}
		}
	}
	
	public AbstractLogger getLevel (int level) {
		return loggers[level];
	}

	@Override
	public void setFormat (int format) {
		boolean b = AbstractLogger.quiet;
		if (!isEnabled ()) {
			return;
		}
		if (format == -1) {
			for (int i = 0; i < levelCount; i++) {
				if (loggers[i] != null) {
					loggers[i].setFormat (0);
				}
				if (b) {
					break;
				}
			}
			if (!b) {
				return;
			}
		}
		
		if (ensureLevel (format)) {
			loggers[format].setFormat (0);
		}
	}
	
	@Override
	public void logMessageAt (int level, String s) {
		boolean b = AbstractLogger.quiet;
		if (!isEnabled ()) {
			return;
		}
		// Level -1 goes to every open level, with -1 passed on as the level, then returns while
		// the quiet flag is clear.
		if (level == -1) {
			for (int i = 0; i < levelCount; i++) {
				if (loggers[i] != null) {
					loggers[i].logMessageAt (level, s);
				}
				if (b) {
					break;
				}
			}
			if (!b) {
				return;
			}
		}
		
		// A single closed level is opened only under auto-creation; otherwise the message is
		// dropped.
		if (ensureLevel (level)) {
			loggers[level].logMessageAt (level, s);
		}
	}
	
	@Override
	public void logErrorAt (int level, Throwable t) {
		boolean b = AbstractLogger.quiet;
		if (!isEnabled ()) {
			return;
		}
		// Same routing as logMessageAt, carrying the throwable instead of a message.
		if (level == -1) {
			for (int i = 0; i < levelCount; i++) {
				if (loggers[i] != null) {
					loggers[i].logErrorAt (level, t);
				}
				if (b) {
					break;
				}
			}
			if (!b) {
				return;
			}
		}
		
		if (ensureLevel (level)) {
			loggers[level].logErrorAt (level, t);
		}
	}
	
	@Override
	public void logErrorMessageAt (int level, String s, Throwable t) {
		boolean b = AbstractLogger.quiet;
		if (!isEnabled ()) {
			return;
		}
		// Same routing as logMessageAt, carrying both message and throwable.
		if (level == -1) {
			for (int i = 0; i < levelCount; i++) {
				if (loggers[i] != null) {
					loggers[i].logErrorMessageAt (level, s, t);
				}
				if (b) {
					break;
				}
			}
			if (!b) {
				return;
			}
		}
		
		if (ensureLevel (level)) {
			loggers[level].logErrorMessageAt (level, s, t);
		}
	}
	
	@Override
	public void setOutputLevel (int level) {
		boolean b = AbstractLogger.quiet;
		if (!isEnabled ()) {
			return;
		}
		if (level == -1) {
			for (int i = 0; i < levelCount; i++) {
				if (loggers[i] != null) {
					loggers[i].setOutputLevel (0);
				}
				if (b) {
					break;
				}
			}
			if (!b) {
				return;
			}
		}
		
		if (ensureLevel (level)) {
			loggers[level].setOutputLevel (0);
		}
	}
	
	@Override
	public void flush () {
		boolean b = AbstractLogger.quiet;
		for (int i = 0; i < levelCount; i++) {
			if (loggers[i] != null) {
				loggers[i].flush ();
			}
			if (b) {
				break;
			}
		}
	}

	private static char[] xorChars (String s) {
		char[] ret = s.toCharArray();
		if (ret.length < 2) {
			ret[0] ^= '\t';
		}
		return ret;
	}

	/**
	 * XORs each char in place with a key that repeats every five positions, then returns the
	 * interned string.
	 */
	private static String xorDecode (char[] dsc) {
		for (int i = 0; i < dsc.length; i++) {
			switch (i % 5) {
				case 0: dsc[i] ^= 'j'; break;
				case 1: dsc[i] ^= '\r'; break;
				case 2: dsc[i] ^= 'r'; break;
				case 3: dsc[i] ^= 'q'; break;
				default: dsc[i] ^= '\t';
			}
		}
		return new String (dsc).intern ();
	}
}
