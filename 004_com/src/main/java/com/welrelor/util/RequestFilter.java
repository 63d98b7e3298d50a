package com.welrelor.util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class RequestFilter extends HttpServlet implements Filter
{
    private	FilterConfig		filterConfig;

	private static String strings = xorDecode( stringToKeyChars( "" ) );

	// Init filter
	public void init( final FilterConfig filterConfig )
	{
		this.filterConfig = filterConfig;
	}

	public void doFilter( ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain )
    {
		try
		{
			ThreadLocalMap.store( strings, servletRequest );


			filterChain.doFilter( servletRequest, servletResponse );


		}
		catch ( final ServletException e )
		{
			filterConfig.getServletContext().log( e.getMessage() );
		}
		catch ( final IOException e )
		{
			filterConfig.getServletContext().log( e.getMessage() );
		}
	}

	// Destroy filter
	public void destroy()
	{
		// nothing
	}

	private static char[] stringToKeyChars( String str )
	{
		char[] chars = str.toCharArray();
		if ( chars.length < 2 )
				chars[ 0 ] ^= 0x7D;
		return chars;
	}

	private static String xorDecode( char[] str )
	{
		char ch;

		final char[] decodeKey = {
				'\u0019', 'V', '\u0001', '\u001B', '}'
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
