/*
 * Keeps one file-backed PrintWriterLogger per numeric level. Each is created lazily and appends to
 * the file at directory + name + extension. The log methods send a level to its handler, creating
 * one when autoCreate is on, while level -1 goes to every open handler. Tag and silent settings
 * are stored and pushed to existing handlers and to those created later. Changing the directory or
 * extension reopens open handlers' files. Nothing is logged while verbose is false, and IO
 * failures go through handleError.
 */
package com.welrelor.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLoggerGroup extends SharedCounters {
	private boolean append;
	private boolean autoCreate;
	protected int count;
	protected String directory;
	protected String extension;
	/**
	 * Tag given to every new handler, so handlers created after setTag match the existing ones.
	 */
	private String format = defaultNames[0];
	/**
	 * Name each level was created with, null meaning the default name plus the level number;
	 * reopenFile uses it to rebuild the path.
	 */
	private String[] fileNames;
	protected AbstractLogger[] handlers;
	/**
	 * Stops handleError from recursing when logging the error itself fails and comes back here.
	 */
	private boolean inErrorHandler;
	private boolean verbose;
	
	public FileLoggerGroup(int logLevelCount, String directory) {
		// count fixes the valid levels as 0..count-1; any other index, including -1 where it is
		// used as one, throws.
		this.handlers = new AbstractLogger[logLevelCount]; 
		this.fileNames = new String[logLevelCount];
		this.count = logLevelCount;
		// Directory and extension are still null here, so these setters only store the values and
		// reopen nothing.
		setDirectory (directory);
		setExtension(defaultNames[1]);
		setVerbose(true);
	}
	
	public void setDirectory(String newDirectory) {
		final boolean singleTry = PropertySource.singleIteration;
		if (this.directory != null && !this.directory.equals(newDirectory))
			for (int i = 0; i < count; ++i) {
				reopenFile(i);
				if (singleTry) break;
			}
		this.directory = newDirectory;
	}
	
	public void setExtension(String newExtension) {
		final boolean singleTry = PropertySource.singleIteration;
		if (this.extension != null && !this.extension.equals(newExtension)) {
			// The new extension is stored before the reopen loop so that reopenFile builds the new
			// path.
			this.extension = newExtension;
			for (int i = 0; i < count; ++i) {
				reopenFile (i);
				if (singleTry) break;
			}
		} else 
			this.extension = newExtension;
	}
	
	/**
	 * Points an open handler at a new appending FileWriter for its current path, creating parent
	 * directories first; levels without a handler are skipped. The cast holds because
	 * createHandler only stores PrintWriterLoggers.
	 */
	protected void reopenFile(int level) {
		if (handlers[level] != null) {
			PrintWriterLogger wl = (PrintWriterLogger)handlers[level];
			try {
				String exdir = buildFileName(level, fileNames[level]);
				File fmdir = new File(exdir);
				File fddir = fmdir.getParentFile();
				fddir.mkdirs();
				wl.setWriter(new FileWriter(exdir, true));
			} catch (IOException e) {
				handleError(e);
			}
		}
	}

	public void setTag(String newFormat) {
		final boolean singleTry = PropertySource.singleIteration;
		format = newFormat;
		for (int i = 0; i < count; ++i) {
			if (handlers[i] != null) handlers[i].setTag(newFormat);
			if (singleTry) break;
		}
	}

	public void setVerbose(boolean b) {
		this.verbose = b;
	}
	
	public boolean isEnabled() {
		return this.verbose;
	}

	/**
	 * Passes no name, so -1 turns on autoCreate and any other level opens a handler with the
	 * default file name.
	 */
	public void setLevel(int level) {
		logMessageAt(level, (String)null);
	}

	/**
	 * Registers rather than logs. -1 enables automatic handler creation on first use, and any
	 * other level gets a handler named levelName if it has none. For a level already open, a new
	 * name is ignored.
	 */
	public void logMessageAt(int levelActual, String levelName) {
		if (levelActual == -1) {
			autoCreate = true;
			if (!PropertySource.singleIteration) return;
		}
		if (handlers[levelActual] == null)
			createHandler(levelActual, levelName);
	}
	
	protected String buildFileName (int level, String levelName) {
		String midPart;
		if (levelName == null) {
			midPart = "" + defaultNames[2] + level;
		} else {
			midPart = "" + levelName;
		}
		// The parts are joined directly, so directory must end with its own separator. Example:
		// level 3 with no name gives directory + defaultNames[2] + "3" + extension.
		return directory + midPart + extension;
	}
	
	protected void handleError (IOException e) {
		e.printStackTrace();
		if (!inErrorHandler) {
			inErrorHandler = true;
			logUnleveledException(e);
			inErrorHandler = false;
		}		
	}

	/**
	 * Copies the current silent flag and tag into the new logger, then opens its file for
	 * appending. The handler is stored only after the file opens, so a failure leaves the level
	 * without a handler.
	 */
	protected void createHandler (int level, String levelName) {
		try {
			PrintWriterLogger wl = new PrintWriterLogger (count);
			wl.setShowPrefix(false);
			wl.setSilent(append);
			wl.setTag(format);
			fileNames[level] =levelName;
			wl.setLevel(level);
			String exdir = buildFileName(level, levelName);
			File fmdir = new File(exdir);
			File fddir = fmdir.getParentFile();
			fddir.mkdirs();
			wl.setWriter(new FileWriter(exdir, true));
			handlers[level] = wl;
		} catch (IOException e) {
			handleError(e);
		}		
	}
	
	/**
	 * True if the level has a handler once this returns; a missing one is created with the default
	 * name only when autoCreate is on.
	 */
	private boolean hasOrCreate(int level) {
		if (handlers[level] != null) return true;
		if (autoCreate) {
			createHandler(level, null);
			return true;
		}
		return false;
	}

	/**
	 * Calls the handler's enableLevel(0) and flush, then drops it and its name; later use
	 * recreates it only under autoCreate.
	 */
	public void enableLevel(int level) {
		AbstractLogger sc = handlers[level];
		if (sc != null) {
			sc.enableLevel(0);
			sc.flush();
			handlers[level] = null;
			fileNames[level] = null;
		}
	}

	/**
	 * True only while a handler is open for the level.
	 */
	public boolean isLoggable(int level) {
		return handlers[level] != null;
	}

	public void setSilent(boolean b) {
		final boolean singleTry = PropertySource.singleIteration;
		this.append = b;
		for (int i = 0; i < count; ++i) {
			if (handlers[i] != null) handlers[i].setSilent(b);
			if (singleTry) break;
		}
	}

	public AbstractLogger getHandler(int level) {
		return handlers[level];
	}

	/**
	 * Routed like logMessage: -1 reaches only open handlers, and a single level may create its
	 * handler.
	 */
	public void disableLevel(int level) {
		final boolean singleTry = PropertySource.singleIteration;
		if (isEnabled()) {
			if (level == -1) {
				for (int i = 0; i < count; ++i) {
					if (handlers[i] != null) handlers[i].disableLevel(0);
					if (singleTry) break;
				}
				if (!singleTry) return;
			}
			if (hasOrCreate(level)) handlers[level].disableLevel(0);
		}		
	}

	/**
	 * Level -1 reaches only handlers already open and creates none, and the -1 itself is passed on
	 * to them. Any other level goes to its own handler, created on demand under autoCreate.
	 */
	public void logMessage(int level, String message) {
		final boolean singleTry = PropertySource.singleIteration;
		if (isEnabled()) {
			if (level == -1) {
				for (int i = 0; i < count; ++i) {
					if (handlers[i] != null) handlers[i].logMessage(level, message);
					if (singleTry) break;
				}
				if (!singleTry) return;
			}
			if (hasOrCreate(level)) handlers[level].logMessage(level, message);
		}		
	}

	public void logException(int level, Throwable x) {
		final boolean singleTry = PropertySource.singleIteration;
		if (isEnabled()) {
			if (level == -1) {
				for (int i = 0; i < count; ++i) {
					if (handlers[i] != null) handlers[i].logException(level, x);
					if (singleTry) break;
				}
				if (!singleTry) return;
			}
			if (hasOrCreate(level)) handlers[level].logException(level, x);
		}		
	}

	public void logMessageException(int level, String message, Throwable x) {
		final boolean singleTry = PropertySource.singleIteration;
		if (isEnabled()) {
			if (level == -1) {
				for (int i = 0; i < count; ++i) {
					if (handlers[i] != null) handlers[i].logMessageException(level, message, x);
					if (singleTry) break;
				}
				if (!singleTry) return;
			}
			if (hasOrCreate(level)) handlers[level].logMessageException(level, message, x);
		}		
	}

	public void clearLevel(int level) {
		final boolean singleTry = PropertySource.singleIteration;
		if (isEnabled()) {
			if (level == -1) {
				for (int i = 0; i < count; ++i) {
					if (handlers[i] != null) handlers[i].clearLevel(0);
					if (singleTry) break;
				}
				if (!singleTry) return;
			}
			if (hasOrCreate(level)) handlers[level].clearLevel(0);
		}		
	}

	/**
	 * Flushes every open handler regardless of the verbose flag.
	 */
	public void flush() {
		final boolean singleTry = PropertySource.singleIteration;
		for (int i = 0; i < count; ++i) {
			if (handlers[i] != null)
			   handlers[i].flush();
			if (singleTry) break;
		}
	}
	
	// first step of the string constant decoding
	private static char[] decodeChars(String codedChars) {
		char[] cc = codedChars.toCharArray();
		if (cc.length < 2) {
			cc[0] ^= 15;
		}
		return cc;
	}
	
	// XORs each char with a key that cycles every five positions
	private static String decodeString(char[] codedChars) {
		for (int i = 0, n; i < (n = codedChars.length); i++)
			codedChars[i] ^= i % 5 == 0 ? 126 : (i % 5 == 1 ? 113 : (i % 5 == 2 ? 48 : (i % 5 == 3 ? 15 : 15)));
		return new String (codedChars).intern();
	}
	
	private static String[] defaultNames = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
	
}
