/*
 * Rewrites the installation settings when the server's properties were loaded from a file with the
 * expected name. The install home is the directory two levels above that file, and it is passed
 * with the properties to FileInstaller.writeSettings. Failures are logged and swallowed, so this
 * patch never aborts the patch run.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.FileInstaller;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileProperties;
import com.welrelor.util.TypedProperties;

import java.io.File;

public class Patch20030426 implements Patch
{
  static
  {
    strings = new String[] {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};
  }

    public void apply(ServerContext ctx)
    throws Exception
  {
    AbstractLogger logger = ctx.getErrorLogger();
    logger.logMessageAt(1, strings[0]);
    try
    {
      TypedProperties properties = ctx.getProperties();
      // Properties that are not backed by a file are left alone, and the patch does nothing.
      if(properties instanceof FileProperties)
      {
        FileProperties fprops = (FileProperties)properties;
        String path = fprops.getPath();
        File file = new File(path);
        if(file.exists() && file.getName().equals(strings[2]))
        {
          // For a settings file at /srv/app/conf/NAME, home is /srv/app. If the file has fewer
          // than two parents, getParentFile returns null and the resulting exception lands in the
          // catch below.
          File home = file.getParentFile().getParentFile();
          FileInstaller installer = new FileInstaller(home.getAbsolutePath(), properties);
          installer.writeSettings();
        }
      }
    }
    catch(Throwable e)
    {
      logger.logTwo(0, 1, strings[1]);
      logger.logErrorTwo(0, 1, e);
    }
  }

  // ----[ START OF ENCODING MAGIC ]
  private static char[] encodeChars(String string)
  {
    char charArray[] = string.toCharArray();
    if(charArray.length < 2)
        charArray[0] ^= 126;
    return charArray;
  }

  private static String decodeString(char encodedChars[])
  {
    for(int l = encodedChars.length; l > 0;)
    {
      char c = encodedChars[l -= 1];
      int k = 0;
      switch((k = l) % 5)
      {
      case 0: // '\0'
        k = 19;
        break;

      case 1: // '\001'
        k = 48;
        break;

      case 2: // '\002'
        k = 37;
        break;

      case 3: // '\003'
        k = 119;
        break;

      default:
        k = 126;
        break;
      }
      encodedChars[l] = (char)(c ^ k);
    }

    return (new String(encodedChars)).intern();
  }


  static private final String strings[];
}
