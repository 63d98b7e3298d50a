/*
 * Writes log records to a PrintWriter. Output is controlled by a verbose switch and by per-level
 * enabled flags held in arrays of levelCount entries, 256 by default, and level -1 skips the flag
 * check. A record can carry a timestamp and thread-name prefix, the level's label, the message
 * line, and for a throwable either a stack trace or a one-line description. Nothing is written
 * until a writer is set.
 */
package com.welrelor.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WriterLogger extends AbstractLogger {

protected boolean verbose;
protected PrintWriter writer;
protected boolean[] enabledLevels;
protected String[] tags;
protected int levelCount;
protected boolean autoHeader;
protected SimpleDateFormat dateFormat;
public WriterLogger() {
initialize(256);
}

public WriterLogger(int _levelCount) {
initialize(_levelCount);
}

void setPrefixEnabled(boolean prefixEnabled) {
this.prefixEnabled=prefixEnabled;
}

/**
 * All levels start disabled and untagged, setTag installs the timestamp pattern from labels[0],
 * and verbose output is on.
 */
private void initialize(int _levelCount) {
levelCount=_levelCount;
enabledLevels=new boolean[_levelCount];
tags=new String[_levelCount];
setTag(labels[0]);
setVerbose(true);
}

/**
 * Replaces the SimpleDateFormat pattern used for the timestamp prefix. An invalid pattern throws
 * IllegalArgumentException.
 */
public void setTag(String tag) {
dateFormat=new SimpleDateFormat(tag);
}

/**
 * The previous writer, if any, is flushed and closed before the new one takes over.
 */
public void setWriter(Writer w) {
flush();
writer=new PrintWriter(w);
}

public void setOutputStream(OutputStream os) {
setWriter(new OutputStreamWriter(os));
}

public Writer getWriter() {
return writer;
}

public void setVerbose(boolean verbose) {
this.verbose=verbose;
}

/**
 * With -1, every level from 0 to levelCount-1 is enabled with no label. Otherwise only the given
 * level is enabled.
 */
public void setLevel(int level) {
	if (level==-1) {
		for (int i=0; i<enabledLevels.length; ++i) {
			setLevel(i);
		}
	} else {
		logMessageAt(level,(String)null);
	}
}

/**
 * Enables the level and stores its label as tag plus labels[1], or clears the label when tag is
 * null. Any level outside 0 to levelCount-1, -1 included, throws ArrayIndexOutOfBoundsException.
 */
public void logMessageAt(int level, String tag) {
enabledLevels[level]=true;
if (tag==null) {
tags[level]=null;
} else {
tags[level]=tag+labels[1];
}
}

/**
 * Clears the level's flag, so isLoggable returns false for it.
 */
public void enableLevel(int level) {
enabledLevels[level]=false;
}

public boolean isLoggable(int level) {
return enabledLevels[level];
}

/**
 * Stores the flag in autoHeader. When it is set, each record starts with the timestamp prefix.
 */
public void setSilent(boolean silent) {
this.autoHeader=silent;
}

protected void writeAutoHeader() {
	if (autoHeader) {
		disableLevel(-1);
	}
}

/**
 * Prints the timestamp and the bracketed thread name, with no newline, only when verbose is on, a
 * writer is set, and the level is -1 or enabled.
 */
public void disableLevel(int level) {
if (verbose &&
writer!=null && ((level==-1)||isLoggable(level))) {
Date date = new Date();
String prefix = dateFormat.format(date);
writer.print(prefix);
writer.print('['+Thread.currentThread().getName()+']');
} else {
return;
}
}

/**
 * Level -1 has a fixed label. Any other level returns its stored tag, which may be null.
 */
public String getLabel(int level) {
if (level==-1) return labels[4];
return tags[level];
}

protected void writeLabel(int level) {
if (prefixEnabled) {
String label=getLabel(level);
if (label!=null) {
writer.print(label);
}
}
}

public void logMessage(int level, String message) {
logMessageException(level,message,null);
}

/**
 * With no message, only the class name is returned. Otherwise the class name and labels[1] go
 * before the message, unless the name starts with one of two prefixes.
 */
private String describeThrowable(Throwable t) {
String description=t.getMessage();
if (description==null) {
description=t.getClass().getName();
if (!TypedProperties.singleIteration) return description;
}
String name=t.getClass().getName();
if (!(name.startsWith(labels[2])||name.startsWith(labels[3]))) {
description=(t.getClass().getName()+labels[1]+description);
}
return description;
}
public void logException(int level, Throwable t) {
logMessageException(level,null,t);
}

public void logMessageException(int level, String message, Throwable t) {
if (verbose &&
((level==-1) || isLoggable(level)) && writer!=null) {
writeAutoHeader();
writeLabel(level);
if (message!=null) writer.println(message);
if (t!=null) {
// A full stack trace, preceded by category, is printed when the inherited enabled flag is true or
// the level is 0. Other levels get only the one-line description.
if (enabled || level==0) {
writer.print(category);
t.printStackTrace(writer);
if (TypedProperties.singleIteration) {
writer.println(describeThrowable(t));
}
} else {
writer.println(describeThrowable(t));
}
}
// Each record is flushed as soon as it is written.
writer.flush();
} else {
return;
}
}
/**
 * Writes the separator line under the same verbose, level and writer conditions as a record.
 */
public void clearLevel(int level) {
if (verbose &&
((level==-1) || isLoggable(level)) && writer!=null) {
writer.println(separator);
writer.flush();
} else {
return;
}
}
	
/**
 * Closes the writer as well as flushing it, and setWriter relies on this to retire the old writer.
 */
public void flush() {
if (writer!=null) {
writer.flush();
writer.close();
}
}
private static String[] labels = {
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
	};
	/**
	 * Turns writeLabel on or off, set through the package-private setPrefixEnabled.
	 */
	private boolean prefixEnabled=true;
	private static String separator=xorToString(toXorChars(""));
private static char[] toXorChars(String parm1) {
char[] chars = parm1.toCharArray();
if (chars.length < 2) {
chars[0] = (char) (chars[0] ^ 59);
}
return chars;
}

private static String xorToString(char[] chars) {
int count=chars.length;
char[] myChars=chars;
for (int i=0; i<count; ++i) {
int key;
switch (i%5) {
default:	key=59; break;
case 0:		key=88; break;
case 1:		key=14; break;
case 2:		key=77; break;
case 3:		key=26; break;
}
myChars[i] = (char) ((int) myChars[i] ^ key);
}
return new String(myChars).intern();
}
}
