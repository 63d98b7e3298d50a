/*
 * A growable char buffer with append, search and substring operations over its filled prefix of
 * length characters. current() hands out one reusable buffer per thread through a ThreadLocal, and
 * bindToThread installs a given buffer as the calling thread's one. Callers using current() must
 * finish with the contents before the next current() call on the same thread, because that call
 * clears the shared buffer.
 */
package com.welrelor.util;

public class TextBuffer
{
  /**
   * Only chars[0..length) is content; positions at or beyond length hold stale characters after
   * clear.
   */
  char[] chars;
  int length;

  public TextBuffer ()
  {
    this (80);
  }

  public TextBuffer (int capacity)
  {
    chars = new char [capacity];
  }

  /**
   * Keeps the array, so its capacity is reused and old characters stay in place until overwritten.
   */
  public void clear ()
  {
    length = 0;
  }

  public void bindToThread ()
  {
    CURRENT.set (this);
  }

  /**
   * A newly created buffer is returned as is because it is already empty. An existing buffer is
   * cleared first, so anything it held is lost.
   */
  public static TextBuffer current ()
  {
    TextBuffer buf = (TextBuffer) CURRENT.get ();
    if (buf == null)
    {
      buf = new TextBuffer ();
      CURRENT.set (buf);
      if (!TypedProperties.singleIteration)
      {
        return buf;
      }
    }
    buf.clear ();
    return buf;
  }

  /**
   * Grows to twice the old size plus five, or to capacity if that is larger. For example, 80 chars
   * needing 81 grows to 165, while needing 200 grows to 200. Only the filled prefix is copied.
   */
  void ensureCapacity (int capacity)
  {
    int newlen = chars.length * 2 + 5;
    char[] copy = new char [newlen > capacity ? newlen : capacity];
    System.arraycopy (chars, 0, copy, 0, length);
    chars = copy;
  }

  /**
   * A null string throws NullPointerException at length(), before anything changes.
   */
  public TextBuffer append3 (String s)
  {
    int l = s.length ();
    int newlen = length + l;
    if (newlen > chars.length)
    {
      ensureCapacity (newlen);
    }
    s.getChars (0, l, chars, length);
    length = newlen;
    return this;
  }

  public TextBuffer append2 (char ch)
  {
    int newlen = length + 1;
    if (newlen > chars.length)
    {
      ensureCapacity (newlen);
    }
    chars[length] = ch;
    length = newlen;
    return this;
  }

  public String toString ()
  {
    return new String (chars, 0, length);
  }

  /**
   * Only the upper bound is checked here; a negative index reaches the array, which throws its own
   * out-of-bounds exception.
   */
  public char charAt (int index)
  {
    if (index >= length)
    {
      throw new IndexOutOfBoundsException (Integer.toString (index));
    }
    return chars[index];
  }

  public int indexOf (char ch)
  {
    return indexOf (ch, 0);
  }

  public int indexOf (char ch, int start)
  {
    boolean keyImportant = TypedProperties.singleIteration;
    int i = start;
    for (; i < length; i++)
    {
      if (chars[i] == ch)
      {
        return i;
      }
      if (keyImportant)
      {
        break;
      }
    }
    return -1;
  }

  public int lastIndexOf (char ch)
  {
    boolean keyImportant = TypedProperties.singleIteration;
    int i = length - 1;
    for (; i > -1; i--)
    {
      if (chars[i] == ch)
      {
        return i;
      }
      if (keyImportant)
      {
        break;
      }
    }
    return -1;
  }

  /**
   * Requires start <= end, start < length and end < length. The result covers start up to, but not
   * including, end.
   */
  public String substring (int start, int end)
  {
    if (end < start || start >= length || end >= length)
    {
      throw new IndexOutOfBoundsException (Integer.toString (start) +  strings[4] + Integer.toString (end));
    }
    int len = end - start;
    return new String (chars, start, len);
  }

  public int size ()
  {
    return length;
  }

  /**
   * start must be below length, so on an empty buffer, or with start equal to length, this throws
   * instead of returning an empty string.
   */
  public String substring (int start)
  {
    if (start >= length)
    {
      throw new IndexOutOfBoundsException (Integer.toString (start));
    }
    int len = length - start;
    return new String (chars, start, len);
  }

  /**
   * Exercises charAt and both substring forms on a sample string. The last call reads index 10,
   * which throws unless the sample has more than 10 characters.
   */
  public static void main (String[] arg)
  {
    TextBuffer tb = new TextBuffer ();
    tb.append3 (strings[0]);
    System.out.println (strings[2] + tb.charAt (2));
    System.out.println (strings[3] + tb.substring (3));
    System.out.println (strings[1] + tb.substring (5, 8));
    System.out.println (strings[2] + tb.charAt (10));
  }

  /**
   * A raw ThreadLocal, so current() must cast what it gets. Each thread sees only the buffer set
   * on that thread.
   */
  final static ThreadLocal CURRENT = new ThreadLocal ();

  private static char[] decodeChars (String s)
  {
    char [] t = s.toCharArray ();
    if (t.length < 2)
      t[0] ^= ('a' ^ '`');
    return t;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeString (char [] chars)
  {
    for (int i = 0, l = chars.length; l > i; i++)
    {
      chars[i] ^= switch (i % 5)
                  {
                    case 0 -> '*';
                    case 1 -> 'b';
                    case 2 -> 'e';
                    case 3 -> 'a';
                    default -> 'a' ^ '`';
                  };
    }
    return new String (chars).intern ();
  }

  private static String[] strings =
  {
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
  };
}
