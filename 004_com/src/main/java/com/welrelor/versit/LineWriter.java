/*
 * Wraps a Writer in a BufferedWriter and gives versit objects methods that emit strings, single
 * chars and CRLF line ends; writeComponent lets the object write itself back through this writer.
 * Buffered text is flushed at each CRLF and whenever a written string or char contains LF, so
 * output reaches the stream line by line.
 */
package com.welrelor.versit;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/** Writes properties and components. */
public class LineWriter {

  BufferedWriter bos;

  public LineWriter(Writer stream) {
    bos = new BufferedWriter(stream); }

  public void flush() throws IOException { bos.flush(); }

  /** Start writing the object to the stream. */
  public void writeComponent(VersitObject versitObject) throws IOException, VersitException {
    versitObject.writeTo(this); }

  /**
   * Writes CR then LF explicitly, so line ends do not depend on the platform separator.
   */
  void writeNewLine() throws IOException {
    bos.write(13);
	bos.write(10); flush(); }

  void writeLine(String userRegistry) throws IOException { writeString(userRegistry); writeNewLine(); }

  void writeString(String strValue) throws IOException {
    bos.write(strValue);
    if(strValue.indexOf('\n') >= 0) { bos.flush();} }

  void writeChar(char valueChar) throws IOException {
    bos.write(valueChar);
    if(valueChar == '\n') { bos.flush(); }}
  
  private void writeCode(int code) throws IOException {
    bos.write(code); }

  /** Close the stream. */
  public void close() throws IOException {
    bos.close(); }
  
  }
