/*
 * Turns a Throwable's printed stack trace into a String by printing it into a StringWriter. If
 * that fails, a fixed decoded string is returned instead.
 */
package com.welrelor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces
{
	private static String strings = xorDecode( stringToKeyChars( "" ) );

	/**
	 * A null argument throws NullPointerException inside the try; that exception is caught, and
	 * the fallback string is returned.
	 */
	public static String getStackTraceString(Throwable x)
    {
        try
        {
            StringWriter out = new StringWriter();
            x.printStackTrace(new PrintWriter(out));
            out.close();
            return out.toString();
        }
        catch( Exception e )
        {
            // Decoded once at class load and returned for any exception raised while printing.
            return strings;
        }
    }
    
	private static char[] stringToKeyChars( String str )
	{
		char[] chars = str.toCharArray();
		if ( chars.length < 2 )
			chars[ 0 ] ^= 0x7C;
		return chars;
	}

	/**
	 * XORs each char with decodeKey[i % 5] and interns the result.
	 */
	private static String xorDecode( char[] str )
	{
		char ch;

		final char[] decodeKey = {
				'3', 'A', 'C', '+', '|'
		};

		for ( int i = 0, len = str.length; i < len; i++ )
		{
			char c = str[ i ];
			ch = decodeKey[ i % 5 ];
			str[ i ] = (char)( c ^ ch );
		}
		return ( new String( str ) ).intern();
	}

}
