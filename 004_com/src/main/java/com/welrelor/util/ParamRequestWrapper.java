package com.welrelor.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ParamRequestWrapper extends HttpServletRequestWrapper
{
    private Map extraParams;

	private static String strings = xorDecode( stringToKeyChars( "" ) );

    public ParamRequestWrapper( HttpServletRequest request )
    {
        super( request );
    }

	public void addParameter( String name, String value )
    {
        if ( extraParams == null )
        {
            extraParams = new HashMap(); // initialized lazily
        }
        Object currentValue = extraParams.get( name );
        if ( currentValue == null )
        {
            extraParams.put( name, value );
            return;
        }
        if ( currentValue instanceof String )
        {
            List list = new ArrayList();
            list.add( currentValue );
            list.add( value );
            extraParams.put( name, list );
            return;
        }
        if ( currentValue instanceof List )
        {
            ((List)currentValue).add( value );
            return;
        }
    }

    public String getParameter( String name )
	{
        if ( extraParams != null )
        {
            Object value = extraParams.get( name );
            if ( value != null )
            {
                if ( value instanceof String )
                {
                    return (String)value;
                }
                if ( value instanceof List )
                {
                    List l = (List)value;
                    if ( l.size() > 0 )
                    {
                        return (String)l.get( 0 ); // just return the first element
                    }
                }
            }
        }
		return super.getParameter( name );
	}

	public Enumeration getParameterNames()
	{
		if ( extraParams != null )
		{
			Set names = new TreeSet( extraParams.keySet() );

			Enumeration superNames = super.getParameterNames();

			while ( superNames.hasMoreElements() )
			{
				names.add ( superNames.nextElement() );
			}

			return new IteratorEnumeration( names.iterator() );
		}
		else
		{
			return super.getParameterNames();
		}

	}

    public String[] getParameterValues( String name )
    {
        if ( extraParams != null )
        {
            Object value = extraParams.get( name );
            if ( value != null )
            {
                if ( value instanceof String )
                {
                    return new String[]{(String)value};
                }
                if ( value instanceof List )
                {
                    return (String[])((List)value).toArray( new String[((List)value).size()] );
                }
            }
        }
        return super.getParameterValues( name );
    }

    // getting the parameter map is not supported
    public Map getParameterMap()
    {
        throw new UnsupportedOperationException( strings );
    }
 
 	private static char[] stringToKeyChars( String str )
	{
		char[] chars = str.toCharArray();
		if ( chars.length < 2 )
			chars[ 0 ] ^= 0x28;
		return chars;
	}

	private static String xorDecode( char[] str )
	{
		char ch;

		final char[] decodeKey = {
				'Q', '@', '\u000B', '6', '('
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
