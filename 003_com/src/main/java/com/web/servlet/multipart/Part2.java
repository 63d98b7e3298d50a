package com.web.servlet.multipart;

/**
 * One part of a multipart/form-data request: a field held in memory
 * ({@link InMemoryPart}) or a file ({@link FilePart}).
 **/

public abstract class Part2
{
 /** a flag that the parts and streams of this package read to leave their loops early */
 public static boolean breakLoops;

 private String name;

 Part2( String name )
 {
  this.name = name;
 }

 /** the name of the form field */
 public String getName() { return name; }

 /** true when the part is a file */
 public boolean isFile() { return false; }

 /** true when the part's data was read into memory */
 public boolean isInMemory() { return false; }
}
