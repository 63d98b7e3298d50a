/*
 * Builds a logger sink from typed properties and sets its per-level filters. createSink reads the
 * level limit and picks a file logger, either an appending print-writer or a rolling file logger.
 * It adds a console logger if enabled, joins the two with a TeeLogger, and then calls applyConfig.
 * applyConfig calls applyOption once per level key. applyOption records each key as the label of
 * its level in the shared static labels array, which labelFor reads afterwards.
 */
package com.welrelor.util;

import java.io.FileWriter;
import java.util.Date;

public class LogConfig
{
  /**
   * Indexed by level. createSink sizes it to the level limit, and applyOption creates it with 256
   * slots if it does not exist yet.
   */
  private static String[] labels;
  
  static String levelOneKey;
  static String levelTwoKey;
  static String levelZeroKey;
  static String levelThreeKey;
  static String levelFourKey;

  /**
   * Applies the named boolean option for the given level on the specified
   * logger and records the option name as the label of that level.
   */
  public static void applyOption (AbstractLogger logger, PropertySource options,
                                  String name, int level)
    throws Exception
  {
    // A true option logs its own name at that level, while a false or absent option enables the
    // level.
    if (options.getBooleanChecked (name, false))
    {
      logger.logMessageAt (level, name);
      if (TypedProperties.singleIteration)
      {
        logger.enableLevel (level);
      }
    }
    else
    {
      logger.enableLevel (level);
    }
    if (labels == null)
    {
      labels = new String [256];
    }
    // Negative levels get no stored label, and labelFor handles -1 by itself. A level at or above
    // the labels array length, 256 by default, throws here.
    if (level >= 0)
    {
      labels [level] = name;
    }
  }


  /**
   * Level -1 gets a fixed label from strings, and other levels get the name recorded by
   * applyOption. A level without a recorded name falls back to a default label. The labels array
   * must already exist, through createSink or applyOption, before a non-negative level is looked
   * up.
   */
  public static String labelFor (int level)
  {
    String label;
    if (level == -1)
    {
      label = strings[1];
      if (TypedProperties.singleIteration)
      {
        label = labels [level];
      }
    }
    else
    {
      label = labels [level];
    }
    if (label == null)
    {
      label = strings[2];
    }
    return label;
  }


  public static void applyConfig (TypedProperties options, AbstractLogger logger)
    throws Exception
  {
    // When this option is true, the logger goes to level -1 and the per-level options are normally
    // skipped.
    boolean levelMinusOne = options.getBooleanChecked (strings[1], false);
    if (levelMinusOne)
    {
      logger.setLevel (-1);
    }
    if (!levelMinusOne || TypedProperties.singleIteration)
    {
      // Levels are applied in the order 1, 2, 0, 3, 4, and each call also stores that level's
      // label.
      applyOption (logger, options, levelOneKey, 1);
      applyOption (logger, options, levelTwoKey, 2);
      applyOption (logger, options, levelZeroKey, 0);
      applyOption (logger, options, levelThreeKey, 3);
      applyOption (logger, options, levelFourKey, 4);
    }
    // Level -1 is cleared in every case, after the per-level options, and then a start line with
    // the current date is logged.
    logger.clearLevel (-1);
    logger.logInfo (strings[0] + new Date ());
  }


  public static AbstractLogger createSink (TypedProperties options)
    throws Exception
  {
    AbstractLogger fileLog = null;
    AbstractLogger outLog = null;
    AbstractLogger sink = null;
    // Number of levels; 0 selects the default of 256
    int levelLimit = options.getIntChecked (strings[9], false);
    // A nonzero value below 256 is rejected, and the message includes the prefixed option name.
    // For example, 100 throws, while 512 gives 512 level slots.
    if (levelLimit == 0)
    {
      levelLimit = 256;
    }
    else if (levelLimit < 256)
    {
      throw new Exception (options.withPrefix (strings[9]) + strings[7]);
    }
    // Replaces any labels recorded earlier, so labelFor only sees names from this configuration.
    labels = new String[levelLimit];
    // Create a file logger if one is configured
    String fileName = options.getStringChecked (strings[3], false);
    // The print-writer file option takes precedence, and the rolling file option is read only when
    // the first is absent.
    if (fileName != null)
    {
      PrintWriterLogger writer = new PrintWriterLogger (levelLimit);
      // FileWriter in append mode keeps the existing file contents.
      writer.setWriter (new FileWriter (fileName, true));
      fileLog = writer;
    }
    else
    {
      fileName = options.getStringChecked (strings[5], false);
      if (fileName != null)
      {
        fileLog = new RollingFileLogger (levelLimit, fileName);
      }
    }
    // Create a console logger if the output stream is enabled
    if (options.getBooleanChecked (strings[6], false))
    {
      // The console logger is created without the level limit, unlike both file loggers.
      PrintWriterLogger printer = new PrintWriterLogger ();
      printer.setOutputStream (System.out);
      outLog = printer;
    }
    // This step joins into a single sink if both sinks are configured.
    if (fileLog != null && outLog != null)
    {
      sink = new TeeLogger (fileLog, outLog);
    }
    else if (fileLog != null)
    {
      sink = fileLog;
    }
    else if (outLog != null)
    {
      sink = outLog;
    }
    // With no output configured, null is returned and no level configuration runs.
    if (sink != null)
    {
      // Set the filter levels for all sinks
      applyConfig (options, sink);
      // The tag option is read only when the verbose option is true.
      if (options.getBooleanChecked (strings[4],false))
      {
        sink.setVerbose (true);
        String text = options.getStringChecked (strings[8], false);
        if (text != null)
        {
          sink.setTag (text);
        }
      }
    }
    return (sink);
  }


  private static String[] strings =
  {
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
  };

  static
  {
    levelOneKey = decodeString (decodeChars (""));
    levelTwoKey = decodeString (decodeChars (""));
    levelZeroKey = decodeString (decodeChars (""));
    levelThreeKey = decodeString (decodeChars (""));
    levelFourKey = decodeString (decodeChars (""));
  }

  private static char[] decodeChars (String s)
  {
    char [] t = s.toCharArray ();
    if (t.length < 2)
      t[0] ^= 4;
    return t;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeString (char [] chars)
  {
    for (int i = 0, l = chars.length; l > i; i++)
    {
      chars[i] ^= switch (i % 5)
                  {
                    case 0 -> 'A';
                    case 1 -> 11;
                    case 2 -> 'G';
                    case 3 -> '.';
                    default -> 4;
                  };
    }
    return new String (chars).intern ();
  }
}
