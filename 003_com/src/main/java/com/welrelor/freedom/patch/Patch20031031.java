package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.FileInstaller;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileProperties;
import com.welrelor.util.TypedProperties;

import java.io.File;

/**
 * Runs the file installer on the directory two levels above the properties
 * file, provided the properties were loaded from a file with the expected
 * name. Any failure is logged and otherwise ignored.
 */
public class Patch20031031
 implements Patch {
  
  public void apply(ServerContext ctx) throws Exception {
    AbstractLogger logger = ctx.getErrorLogger();
    logger.logMessageAt(1,
        S[1]);
    
    try {
      TypedProperties settings = ctx.getProperties();
      if (settings instanceof FileProperties) {
        String path = ((FileProperties)settings).getPath();
        File pp = new File(path);
        if (pp.exists() && pp.getName().equals(S[2]))
          new FileInstaller(pp.getParentFile().getParentFile().getAbsolutePath(),
              settings).writeSourceTree();
      }
    } catch (Throwable t) {
      logger.logTwo(0, 1,
          S[0]);
      logger.logErrorTwo(0, 1,
          t);
    }
  }
  
  private static String[] S = {
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars(""))
  };
  
  private static char[] toChars(String s) {
    char[] a = s.toCharArray();
    if (a.length < 2) a[0] ^= 0x2d;
    return a;
  }
  
  /** Decodes a string by XOR with a repeating five-character key. */
  private static String decrypt(char[] e) {
    for (int i = 0, n = e.length; i < n; i++) {
      switch (i % 5) {
      case 2: e[i] ^= 0x11; break;
      case 3: e[i] ^= 0x7; break;
      case 0: e[i] ^= 0x34; break;
      case 4: e[i] ^= 0x2d; break;
      case 1: e[i] ^= 0x29; break;
      }
    }
    return new String(e).intern();
  }
}
