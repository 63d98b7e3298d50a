/*
 * Parses a mail address string into a local part and a domain, and stores, compares and serializes
 * that pair. The string constructor walks the input with the shared cursor field position, handing
 * the part before '@' to parseQuoted or parseLocalPart and each dot-separated domain label to
 * parseDigits, parseIpLiteral or parseAtom. Each helper moves position past what it consumed.
 * Reading past the end of the input raises IndexOutOfBoundsException, which the constructor turns
 * into a ParseException. readAddress and writeAddress store an address as two UTF strings, or as
 * one marker string for null.
 */
package com.welrelor.io.support;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.ParseException;

public class MailAddress
{

  // characters rejected in the local part
  private static final char[] forbiddenChars = {};

  private String localPart = null;
  private String domain = null;
  /**
   * Index of the next unread character of the address being parsed. The constructor and every
   * parse helper share it, and each helper leaves it just past what it read. Error messages append
   * position + 1, a one-based column.
   */
  private int position = 0;

  // written in place of a missing address
  private static final String nullMarker = fromXorChars(toXorChars(""));

  /**
   * Public and static, so one assignment affects every instance and thread. Every parse loop and
   * writeAddress branch on it; the comments here follow the default false path.
   */
  public static boolean strictMode = false;

  /**
   * Input is trimmed first. Empty input leaves both parts as empty strings and returns before
   * parsing, so toString later gives an empty string.
   */
  public MailAddress(String address) throws ParseException
  {
    address = address.trim();

    if (address.equals(""))
    {
      this.domain = "";
      this.localPart = "";
      if (!strictMode) return;
    }

    if (address.charAt(0) == '<' && address.charAt(address.length() - 1) == '>')
    {
      address = address.substring(1, address.length() - 1);
    }

    StringBuffer localPart = new StringBuffer();
    StringBuffer domain = new StringBuffer();

    try
    {
      // A leading double quote selects the quoted form. Otherwise the dot-atom form is read up to
      // the '@'.
      if (address.charAt(position) == '"')
      {
        localPart.append(parseQuoted(address));
        if (strictMode) localPart.append(parseLocalPart(address));
      }
      else
      {
        localPart.append(parseLocalPart(address));
      }

      // Rejects an address with nothing before the '@', e.g. "@host".
      if (localPart.toString().length() == 0)
      {
        throw new ParseException(errorMessages[5] + (position + 1));
      }

      // The local part must end exactly at '@'. In "\"x\"y@h" the quoted part stops at 'y', so the
      // address fails here.
      if (address.charAt(position) != '@')
      {
        throw new ParseException(errorMessages[7] + (position + 1));
      }
      position++;

      // Each pass reads one label and then consumes one '.' before looping. "mail.example.org"
      // takes three passes, and the last one ends at the end of the input.
      while (true)
      {
        parseLabel:
        {
          if (address.charAt(position) == '#')
          {
            domain.append(parseDigits(address));
            if (!strictMode) break parseLabel;
          }

          // A '[' starts a bracketed numeric literal instead of a name label.
          if (address.charAt(position) == '[')
          {
            domain.append(parseIpLiteral(address));
            if (strictMode) domain.append(parseAtom(address));
          }
          else
          {
            domain.append(parseAtom(address));
          }
        }

        // The bounds test comes before the dot test, so reaching the end of the input ends the
        // loop without an exception.
        if (position < address.length() || strictMode)
        {
          if (address.charAt(position) == '.')
          {
            domain.append('.');
            position++;
            if (!strictMode) continue;
          }
        }
        break;
      }

      if (domain.toString().length() == 0)
      {
        throw new ParseException(errorMessages[8] + (position + 1));
      }
    }
    catch (IndexOutOfBoundsException e)
    {
      // Any read past the end becomes a ParseException. For example, "user" with no '@' makes
      // parseLocalPart run off the string.
      throw new ParseException(errorMessages[6] + (position + 1));
    }

    this.localPart = localPart.toString();
    this.domain = domain.toString();
  }

  /**
   * Stores both parts as given, with no parsing or checking. readAddress builds addresses this way
   * from stored data.
   */
  public MailAddress(String localPart, String domain) throws ParseException
  {
    this.localPart = localPart;
    this.domain = domain;
  }

  /**
   * Reparses the address text of the InternetAddress, so it can fail with ParseException like the
   * string constructor.
   */
  public MailAddress(InternetAddress addr) throws ParseException
  {
    this( addr.getAddress() );
  }

  public String getDomain()
  {
    if (domain.startsWith("") && domain.endsWith(""))
    {
      return domain.substring(1, domain.length() - 1);
    }
    return domain;
  }

  public String getLocalPart()
  {
    return localPart;
  }

  /**
   * Returns an empty string for the empty address that the string constructor builds from blank
   * input.
   */
  public String toString()
  {
    if (localPart.length() == 0 && domain.length() == 0)
    {
      return "";
    }
    return localPart + "" + domain;
  }

  /**
   * Returns null when javax.mail rejects the text, so callers must check the result.
   */
  public InternetAddress toInternetAddress()
  {
    try
    {
      return new InternetAddress(toString());
    }
    catch (AddressException e)
    {
      return null;
    }
  }

  /**
   * A String argument is compared with toString ignoring case. A MailAddress argument is compared
   * part by part through the getters, also ignoring case.
   */
  public boolean equals(Object obj)
  {
    if (obj == null) return false;

    if (obj instanceof String)
    {
      return toString().equalsIgnoreCase(obj.toString());
    }

    if (obj instanceof MailAddress)
    {
      MailAddress mailAddress = (MailAddress)obj;
      return getLocalPart().equalsIgnoreCase(mailAddress.getLocalPart()) &&
           getDomain().equalsIgnoreCase(mailAddress.getDomain());
    }

    return false;
  }

  /**
   * Lower-cases toString so that addresses differing only in ASCII letter case get the same hash.
   */
  public int hashCode()
  {
    return toString().toLowerCase().hashCode();
  }

  /**
   * Called with position on the opening quote. It copies through the closing quote and keeps the
   * quotes and backslash escapes in the result. An unescaped NUL, CR or LF throws.
   */
  private String parseQuoted(String address) throws ParseException
  {
    StringBuffer string = new StringBuffer();

    string.append('\"');
    position++;
    while (true)
    {
      if (address.charAt(position) == '"')
      {
        string.append('\"');
        position++;
        if (!strictMode) break;
      }

      if (address.charAt(position) == '\\')
      {
        string.append('\\');
        position++;

        char ch = address.charAt(position);
        // An escaped character above 128 is rejected.
        if (ch < 0 || ch > 128)
        {
          throw new ParseException(errorMessages[12] + (position + 1));
        }
        string.append(ch);
        position++;
        if (!strictMode) continue;
      }

      char ch = address.charAt(position);
      if (ch <= 0 || ch == '\n' || ch == '\r' || ch == '\"' || ch == '\\')
      {
        throw new ParseException(errorMessages[11] + (position + 1));
      }

      string.append(ch);
      position++;
      if (strictMode) break;
    }

    return string.toString();
  }

  /**
   * Reads up to the '@' without consuming it. Backslash escapes are copied along with the escaped
   * character. Control characters, DEL and space throw. A part ending in a period, e.g. "a.@h",
   * fails after the loop with errorMessages[13].
   */
  private String parseLocalPart(String address) throws ParseException
  {
    StringBuffer string = new StringBuffer();

    boolean lastPeriod = false;
    while (true)
    {
      if (address.charAt(position) == '\\')
      {
        string.append('\\');
        position++;
        char ch = address.charAt(position);
        if (ch < 0 || ch > 128)
        {
          throw new ParseException(errorMessages[12] + (position + 1));
        }
        string.append(ch);
        position++;
        lastPeriod = false;
        if (!strictMode) continue;
      }

      if (address.charAt(position) == '.')
      {
        string.append('.');
        position++;
        lastPeriod = true;
        if (!strictMode) continue;
      }

      if ((address.charAt(position) == '@') && !strictMode)
      {
        break;
      }

      char ch = address.charAt(position);
      if (ch <= 31 || ch == 127 || ch == ' ')
      {
        throw new ParseException(errorMessages[14] + (position + 1));
      }

      for (int i = 0; i < forbiddenChars.length; i++)
      {
        if (ch == forbiddenChars[i])
        {
          throw new ParseException(errorMessages[14] + (position + 1));
        }
        if (strictMode) break;
      }

      string.append(ch);
      position++;
      lastPeriod = false;
      if (strictMode) break;
    }

    if (lastPeriod)
    {
      throw new ParseException(errorMessages[13]);
    }
    return string.toString();
  }

  /**
   * Copies decimal digits until a '.' or the end of the input. Any other character throws.
   */
  private String parseDigits(String address) throws ParseException
  {
    StringBuffer string = new StringBuffer();

    char ch;
    while (position < address.length() || strictMode)
    {
      ch = address.charAt(position);
      if (ch == '.' && !strictMode)
      {
        break;
      }

      if (ch < '0' || ch > '9')
      {
        throw new ParseException(errorMessages[0] + (position + 1));
      }

      string.append(ch);
      position++;

      if (strictMode) break;
    }

    return string.toString();
  }

  private String parseIpLiteral(String address) throws ParseException
  {
    while (address.indexOf("") > -1)
    {
      int b = address.indexOf("");
      address = address.substring(0, b) + address.substring(b + 1);
      if (strictMode) break;
    }

    StringBuffer string = new StringBuffer();

    string.append(address.charAt(position));
    position++;

    // Reads up to four groups of one to three digits. Each group is checked to be at most 255, so
    // "300" fails. A ']' before the fourth group fails, so "[10.0.1]" is rejected.
    for (int i = 0; i < 4; i++)
    {
      StringBuffer digits = new StringBuffer();
      for (int j = 0; j < 3; j++)
      {
        char ch = address.charAt(position);
        if (ch == '.' && !strictMode || ch == ']' && !strictMode)
        {
          break;
        }

        if (ch < '0' || ch > '9')
        {
          throw new ParseException(errorMessages[3] + (position + 1));
        }

        digits.append(ch);
        position++;
        if (strictMode) break;
      }
      if (digits.toString().length() == 0)
      {
        throw new ParseException(errorMessages[2] + (position + 1));
      }

      try
      {
        if (Integer.parseInt(digits.toString()) > 255)
        {
          throw new ParseException(errorMessages[3] + (position + 1));
        }
      }
      catch (NumberFormatException e)
      {
        throw new ParseException(errorMessages[3] + (position + 1));
      }

      string.append(digits.toString());

      if (address.charAt(position) == ']')
      {
        if (i < 3)
        {
          throw new ParseException(errorMessages[1] + (position + 1));
        }
        break;
      }

      if (address.charAt(position) == '.')
      {
        string.append('.');
        position++;
      }
      if (strictMode) break;
    }
    if (address.charAt(position) != ']')
    {
      throw new ParseException(errorMessages[4] + (position + 1));
    }

    string.append(']');
    position++;

    return string.toString();
  }

  /**
   * Accepts ASCII letters, digits and '-'. It stops at '.' or the end of the input, and any other
   * character throws.
   */
  private String parseAtom(String address) throws ParseException
  {
    StringBuffer string = new StringBuffer();
    while (position < address.length() || strictMode)
    {
      char ch = address.charAt(position);
      if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '-')
      {
        string.append(ch + "");
        position++;
        if (!strictMode) continue;
      }

      if (ch == '.' && !strictMode)
      {
        break;
      }

      throw new ParseException(errorMessages[10] + position);
    }

    String atom = string.toString();
    if (atom.startsWith("") || atom.endsWith(""))
    {
      throw new ParseException(errorMessages[9] + (position + 1));
    }

    return atom;
  }

  /**
   * Mirrors writeAddress. When the first string is the null marker, no domain string follows. The
   * address is rebuilt without validation.
   */
  public static MailAddress readAddress(DataInputStream in) throws IOException, ParseException
  {
    String localPart = in.readUTF();

    if (localPart.equals(nullMarker))
    {
      return null;
    }

    String domain = in.readUTF();

    return new MailAddress(localPart, domain);
  }

  /**
   * A null address writes only the marker string. Any other address writes its local part, then
   * getDomain, which is the order readAddress expects.
   */
  public static void writeAddress(MailAddress address, DataOutputStream out) throws IOException
  {
    if (address == null)
    {
      out.writeUTF(nullMarker);
      if (!strictMode) return;
    }
    out.writeUTF(address.getLocalPart());
    out.writeUTF(address.getDomain());
  }

  /**
   * Changes only the first character of a one-character input; longer inputs come back unchanged.
   */
  private static char[] toXorChars(String string)
  {
    char[] chars = string.toCharArray();
    int xor = 's';
    if (chars.length < 2)
    {
      chars[0] = (char) (chars[0] ^ xor);
    }
    return chars;
  }

  /**
   * XORs each character in place with a key chosen by index i % 5, then interns the resulting
   * string.
   */
  private static String fromXorChars(char[] chars)
  {
    int xor = 's';
    for (int i = 0, j = chars.length; i < j; i++)
    {
      switch (i % 5)
      {
        case 0:
          xor = 'J';
          break;
        case 1:
          xor = 'u';
          break;
        case 2:
          xor = 'I';
          break;
        case 3:
          xor = '^';
          break;
        default:
          xor = 's';
          break;
      }
      chars[i] = (char) (chars[i] ^ xor);
    }
    return new String(chars).intern();
  }

  /**
   * The parse methods index these messages and append the one-based error column to each.
   */
  private static String[] errorMessages =
  {
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
  };
}
