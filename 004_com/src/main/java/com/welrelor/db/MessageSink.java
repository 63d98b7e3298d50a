package com.welrelor.db;

public interface MessageSink
{
/**
 * Logs a line of text
 * @param line the line to be logged
 * @see #logLine
 */
void log(String line);
/**
@param line the text to be logged
@param emitNewline a boolean indicating if a new line should be emitted
**/
void logLine(String line,boolean emitNewline);
}
