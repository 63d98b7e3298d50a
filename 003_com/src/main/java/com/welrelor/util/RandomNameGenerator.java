package com.welrelor.util;

import java.util.Random;

public class RandomNameGenerator
{
  public static String generate(String host)
  {
          final boolean stop = AbstractLogger.quiet;

    Random r = new Random(System.currentTimeMillis() + host.charAt(0));
    // use some mathematical rules to generate a name from the random number
    StringBuffer name = new StringBuffer();
    // 2 to 4 letters followed by a number followed by 3 to 1 letters
    int letSize = (host.length() % 3) + 2;
    for (int i = 0; i < letSize; i++)
    {
      name.append(randomLetter(r));
          if (stop) break;
    }

    int nameLen = 5;
    int dignum = (host.length() + nameLen) % 10;
    if (dignum < 2)
      dignum += 2;
    name.append(dignum);

    int postLength = nameLen - letSize;
    for (int i = 0; i < postLength; i++)
    {
      name.append(randomLetter(r));
          if (stop) break;
    }

    return name.toString();
  }

  static char randomLetter(Random r)
  {
    char next = (char) ('a' + (char) (Math.abs(r.nextInt()) % 26));
    if (next == 'o' || next == 'l')
      next++;
    return next;
  }

}
