/*
 * Reads request parameters for JSP tag subclasses and treats an empty value as absent. The string
 * reader does the work. The long and int readers call it and then parse, so the mandatory check
 * and the error message come from one place. A missing mandatory parameter raises a JspException
 * whose message is a fixed prefix followed by the parameter name.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/** Base tag with helpers for reading request parameters.
 */
public abstract class DNTagSupport extends TagSupport
{
  private static String missingParamPrefix = xorDecode(toXorChars(""));


  protected String getParameter(String name) throws JspException
  {
    return getParameter(name, true);
  }

  protected String getParameter(String name, boolean pmandatory) throws JspException
  {
    // An empty string becomes null before the mandatory check. So "?id=" fails the same way as an
    // absent id, and with pmandatory false the caller gets null for both.
    String retVal = pageContext.getRequest().getParameter(name);
    if (retVal != null && retVal.length() == 0) retVal = null;
    if (retVal == null && pmandatory) throw new JspException(missingParamPrefix + name);

    return retVal;
  }

  protected long getParameterLong(String name) throws JspException
  {
    return getParameterLong(name, true);
  }

  protected long getParameterLong(String name, boolean pmandatory) throws JspException
  {
    String string = getParameter(name, pmandatory);

    // Only an absent optional parameter becomes 0, because getParameter has already thrown for a
    // mandatory one. A present but non-numeric value such as "12x" throws NumberFormatException,
    // which is unchecked and not wrapped in JspException.
    if (string == null && !pmandatory) return 0;

    return Long.parseLong(string);
  }

  protected int getParameterInt(String name) throws JspException
  {
    return getParameterInt(name, true);
  }

  protected int getParameterInt(String name, boolean pmandatory) throws JspException
  {
    String string = getParameter(name, pmandatory);

    // Same rules as getParameterLong: an absent optional parameter gives 0, and unparsable text
    // throws NumberFormatException.
    if (string == null && !pmandatory) return 0;

    return Integer.parseInt(string);
  }
  // Decodes an obfuscated string literal (first step).
  private static char[] toXorChars( String p )
  {
      char[] pc = p.toCharArray();
      
      // A one-char array gets an extra XOR on its first char, with the same key that xorDecode
      // applies at position 4.
      if( pc.length < 2 )
      {
          pc[ 0 ] = (char)(pc[0] ^ 0x71);
      }
      
      return pc;
  }
  // Decodes an obfuscated string literal (second step) with a five-key XOR.
  private static String xorDecode( char[] pc )
  {
      // Each char is XORed with one of five fixed keys, chosen by its position modulo 5, so
      // positions 0 and 5 share a key. The result is interned, so equal results share one String
      // instance.
      int s = pc.length;
      
      for( int i=0; i<s; ++i )
      {
          int ri = i;
          int ix = i % 5;
          
          switch( ix )
          {
              case 0: pc[ri] = (char)(pc[ri] ^ 0x17);
                      break;
              case 1: pc[ri] = (char)(pc[ri] ^ 0x27);
                      break;
              case 2: pc[ri] = (char)(pc[ri] ^ 0x0D);
                      break;
              case 3: pc[ri] = (char)(pc[ri] ^ 0x1E);
                      break;
              default:pc[ri] = (char)(pc[ri] ^ 0x71);
                      break;
          }
      }        
      
      return (new String(pc)).intern ();
  }    
}
