/*
 * Orders File objects by name using String.compareTo, so the order is case-sensitive and ignores
 * the parent path.
 */
package com.welrelor.freedom.services;

import java.io.File;
import java.util.Comparator;

class FileNameComparator
  implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    File f1 = (File)o1;
    File f2 = (File)o2;

    return f1.getName().compareTo(f2.getName());
  }
}
