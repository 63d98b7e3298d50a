/*
 * A stateless FileFilter that accepts only directories, shared through one eagerly created
 * instance returned by getInstance.
 */
package com.welrelor.util;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter
  implements FileFilter
{

  public boolean accept (File file)
  {
    return file.isDirectory ();
  }

  public static DirectoryFilter getInstance ()
  {
    return INSTANCE;
  }

  private static final DirectoryFilter INSTANCE = new DirectoryFilter ();
}
