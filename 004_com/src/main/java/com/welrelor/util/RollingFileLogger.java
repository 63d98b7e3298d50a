package com.welrelor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A date-based logger.
 */
public class RollingFileLogger
  extends FileLoggerGroup
{
  /**
   * Creates a new logger which writes its output to the specified file. Once a day
   * the files are reopened.
   */
  public RollingFileLogger (int levels, String sinkFileName)
  {
    super (levels, sinkFileName);
  }

  public void setLevel2 (int level)
  {
    level2 = level;
  }

  private void computeNextRotation ()
  {
    java.util.Calendar rotation = new GregorianCalendar ();
    rotation.add (GregorianCalendar.DAY_OF_YEAR, 1);
    rotation.set (GregorianCalendar.HOUR_OF_DAY, 0);
    rotation.set (GregorianCalendar.MINUTE, 0);
    rotation.set (GregorianCalendar.SECOND, 1);
    nextRotation = rotation.getTime ().getTime ();
  }

  /**
   * Reopens the files if the rotation time has passed.
   */
  private void rotateIfDue ()
  {
    boolean single = TypedProperties.singleIteration;
    if (System.currentTimeMillis () > nextRotation)
    {
      for (int i = 0; i < count; i++)
      {
        reopenFile (i);
        if (single)
        {
          break;
        }
      }
      computeNextRotation ();
    }
  }

  /**
   * Builds the file name for the given index or position. Depending on the date level,
   * the formatted current date is inserted before the last path separator.
   */
  protected String buildFileName (int index, String position)
  {
    boolean single = TypedProperties.singleIteration;
    Date date = new Date ();
    String dateStr = (level2 == LEVEL_FULL ? new SimpleDateFormat (messages[3]).format (date) :
                      level2 == LEVEL_BASIC ? new SimpleDateFormat (messages[2]).format (date) : null);
    if (single)
    {
      dateStr = null;
    }
    String actualName;
    if (dateStr != null)
    {
      int pos = directory.lastIndexOf ('/');
      if (pos == -1)
      {
        pos = directory.lastIndexOf ('\\');
      }
      actualName = (pos == -1 ? "" + dateStr + "" + directory :
                    directory.substring (0, pos) + "" + dateStr + directory.substring (pos));
    }
    else
    {
      actualName = directory;
    }
    StringBuffer name = new StringBuffer (actualName);
    if (position == null)
    {
      name.append (messages[0]);
      name.append (index);
      if (single)
      {
        name.append ('.');
        name.append (position);
      }
    }
    else
    {
      name.append ('.');
      name.append (position);
    }
    name.append ('.');
    if (datePattern == null)
    {
      datePattern = messages[1];
    }
    java.text.DateFormat fmt = new SimpleDateFormat (datePattern);
    name.append (fmt.format (date));
    name.append (extension);
    return name.toString ();
  }

  /**
   * This method has been overridden simply to perform the rotation check. In all other respects,
   * it behaves identically to the superclass method.
   */
  public void logException (int level, Throwable exception)
  {
    rotateIfDue ();
    super.logException (level, exception);
  }

  /**
   * This method has been overridden simply to perform the rotation check. In all other respects,
   * it behaves identically to the superclass method.
   */
  public void logMessage (int level, String message)
  {
    rotateIfDue ();
    super.logMessage (level, message);
  }

  /**
   * This method has been overridden simply to perform the rotation check. In all other respects,
   * it behaves identically to the superclass method.
   */
  public void logMessageException (int level, String message, Throwable exception)
  {
    rotateIfDue ();
    super.logMessageException (level, message, exception);
  }

  /**
   * This method has been overridden simply to perform the rotation check. In all other respects,
   * it behaves identically to the superclass method.
   */
  public void disableLevel (int level)
  {
    rotateIfDue ();
    super.disableLevel (level);
  }

  /**
   * This method has been overridden simply to perform the rotation check. In all other respects,
   * it behaves identically to the superclass method.
   */
  public void clearLevel (int level)
  {
    rotateIfDue ();
    super.clearLevel (level);
  }


  private long nextRotation;
  private String datePattern;
  private int level2 = LEVEL_NONE;

  public final static int LEVEL_NONE = 0;
  public final static int LEVEL_BASIC = 1;
  public final static int LEVEL_FULL = 2;

  private static String[] messages =
    {
      xorToString (toXorChars ("")),
      xorToString (toXorChars ("")),
      xorToString (toXorChars ("")),
      xorToString (toXorChars ("")),
    };

  /**
   * A simple launcher which creates an instance of this class and prints its rotation time.
   */
  public static class RollingLoggerMain
  {
    public static void main (String[] args)
    {
      RollingFileLogger rolly = new RollingFileLogger (10, RollingLoggerMain.strings[0]);
      rolly.computeNextRotation ();
      Date next = new Date (rolly.nextRotation);
      java.text.DateFormat fmt = new SimpleDateFormat (strings[1]);
      System.out.println (fmt.format (next).toString ());
    }

    private static char[] decodeChars (String s)
    {
      char [] t = s.toCharArray ();
      if (t.length < 2)
        t[0] ^= 0x3f;
      return t;
    }

    // Decodes an obfuscated string constant with a repeating five-character XOR key.
    private static String decodeString (char [] chars)
    {
      for (int i = 0, l = chars.length; l > i; i++)
      {
        chars[i] ^= switch (i % 5)
                    {
                      case 0 -> 'o';
                      case 1 -> 'm';
                      case 2 -> '_';
                      case 3 -> '|';
                      default -> '?';
                    };
      }
      return new String (chars).intern ();
    }

    private static String[] strings =
    {
      decodeString (decodeChars ("")),
      decodeString (decodeChars ("")),
    };
  }



  private static char[] toXorChars (String s)
  {
    char [] t = s.toCharArray ();
    if (t.length < 2)
      t[0] ^= 0x59;
    return t;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String xorToString (char [] chars)
  {
    for (int i = 0, l = chars.length; l > i; i++)
    {
      chars[i] ^= switch (i % 5)
                  {
                    case 0 -> 'W';
                    case 1 -> 'b';
                    case 2 -> 19;
                    case 3 -> 125;
                    default -> 89;
                  };
    }
    return new String (chars).intern ();
  }
}
