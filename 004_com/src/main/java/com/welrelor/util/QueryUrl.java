/*
 * Builds a link of the form url?name=value&... from a base url and a map of single-valued
 * parameters. The parameters come from parsing an existing link, from a request, or from setParam
 * calls. toUrl and its aliases join the base url, passed through the response's encodeURL when a
 * response is held, with a URL-encoded query built by buildQuery. Many of the public methods are
 * aliases for setParam, clear, retainOnly, setUrl, toUrl and buildQuery.
 */
package com.welrelor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class QueryUrl // will create a url of the form url?name1=value1&name2=value2
{
    /**
     * Maps each parameter name to one String value; a second value for the same name replaces the
     * first.
     */
    protected HashMap params;

    /**
     * Set only when an HttpServletResponse was passed in; toUrl uses it for encodeURL.
     */
    protected HttpServletResponse response;
    protected String url;

	/**
	 * Decoded once at class load; the entries are used by the link parser, buildQuery and toUrl.
	 */
	private static String[] strings = { xorDecode( stringToKeyChars( "" ) ),  xorDecode( stringToKeyChars( "" ) ), xorDecode( stringToKeyChars( "" ) ), xorDecode( stringToKeyChars( "" ) ), xorDecode( stringToKeyChars( "" ) ),  xorDecode( stringToKeyChars( "" ) ) };
    
    

	public QueryUrl()
    {
		this.params = new HashMap();
	}

    /**
     * Parses a link: it is URL-decoded, occurrences of strings[0] are removed, the part before '?'
     * becomes the url, and each name=value pair is stored. Example: "page?a=1&b=2" gives url
     * "page" with a=1 and b=2.
     */
    public QueryUrl( String link )
    {
		//parse into name/value pairs

		this.params = new HashMap();
		link = TextUtils.urlDecode( link ); //unencode string
        link = TextUtils.replace(link, strings[ 0 ],
			"");
		int qindex, astindex;
        qindex = link.indexOf('?');
        // A link without '?' is rejected with a RuntimeException whose message ends with the
        // decoded link.
        if ( qindex == -1 ) {
			throw new RuntimeException(strings[ 1 ] + link );
		}
        setUrl( link.substring(0, qindex));
		// Each pass reads a name up to the next '=' and a value up to the next '&' or the end;
		// qindex then jumps to that '&', and the loop ends when none is left. Every name must be
		// followed by '='.
		while ( qindex != -1 )
        {
			qindex++; // pointing at char past ?
			int eqindex = link.indexOf( '=' , qindex );
			String name = link.substring( qindex , eqindex );
			String value = null;
			eqindex++; // pointing at char past =
			astindex = link.indexOf( '&', eqindex );
			if ( astindex == -1 ) {
				value = link.substring( eqindex );
			} else {
				value = link.substring( eqindex , astindex );
			}
			// A repeated name keeps only its last value, because setParam overwrites.
			setParam( name , value );
			qindex = astindex;
		}

	}

    /**
     * Loads all parameters from the request, then keeps the response only if it is an HTTP one.
     */
    public QueryUrl(ServletRequest request, ServletResponse response)
    {
		this(request);
		if (response instanceof HttpServletResponse) {
           this.response = (HttpServletResponse)response;
        }
	}

    /**
     * Same parsing as the link constructor, with the response kept as in the request constructor.
     */
    public QueryUrl(ServletRequest request, ServletResponse response, String link)
    {
		//parse into name/value pairs

		this.params = new HashMap();
		link = TextUtils.urlDecode( link ); //unencode string
        link = TextUtils.replace(link, strings[ 0 ],
			"");
		int qindex, astindex;
        qindex = link.indexOf('?');
        if ( qindex == -1 ) {
			throw new RuntimeException(strings[ 1 ] + link );
		}
        setUrl( link.substring(0, qindex));
		while ( qindex != -1 )
        {
			qindex++; // pointing at char past ?
			int eqindex = link.indexOf( '=' , qindex );
			String name = link.substring( qindex , eqindex );
			String value = null;
			eqindex++; // pointing at char past =
			astindex = link.indexOf( '&', eqindex );
			if ( astindex == -1 ) {
				value = link.substring( eqindex );
			} else {
				value = link.substring( eqindex , astindex );
			}
			setParam( name , value );
			qindex = astindex;
		}
        if (response instanceof HttpServletResponse) {
           this.response = (HttpServletResponse)response;
        }
    }
	
		/**
		 * Copies the request's current parameters; no url is set, so toUrl throws until setUrl is
		 * called.
		 */
		public QueryUrl( ServletRequest request )
    {
		this.params = new HashMap();
		loadFromRequest( request );
	}


	/**
	 * A null or empty value may be stored, but buildQuery leaves that parameter out.
	 */
	public void setParam( String name , String value )
    {
		params.put( name , value );
	}
	
	public String getParam( String name )
    {
		return (String)params.get( name );
	}
	
	public String removeParam( String name )
    {
		return (String)params.remove( name );
	}

    /**
     * Removes all contained parameters.
     */
    public void clear()
    {
        params.clear();
    }

    /**
     * Removes all parameters other than the ones specified.
     * @param names array of parameter names to preserve.
     */
    public void retainOnly( String [] names )
    {
        // An empty names array removes every parameter. Otherwise each key is checked against
        // names and removed through the iterator, which allows removal during the walk.
        if ( names.length > 0 )
                {
            Iterator keys = params.entrySet().iterator();
            while ( keys.hasNext() )
            {
                Map.Entry next = (Map.Entry)keys.next();
                String key = (String)next.getKey();
                boolean found = false;
                for ( int i=0,stop=names.length; !found && i < stop; ++i )
                {
                    if ( names[i].equals(key) )
                        found = true;
                }
                if ( !found )
                    keys.remove();
            }
        }
        else
            params.clear();
    }

    /**
     * Loads the contained parameters with the parameters from the
     * specified request.  Note that this method is destructive (existing
     * parameters are cleared).
     * @param request the request from which to load parameters
     */
    public void loadFromRequest( ServletRequest request )
    {
        // Existing parameters are dropped first, so parameters not in this request do not survive.
        params.clear();
        Enumeration e = request.getParameterNames();
        while ( e.hasMoreElements() )
        {
            String next = (String)e.nextElement();
            // getParameter gives only the first value of a multi-valued parameter.
            setParam( next, request.getParameter( next ) );
        }
    }

    /**
     * Builds a query string (no leading '?') from the stored parameters.
     * @param encode flag indicating whether parameter values should be
     * urlencoded
     * @return an appropriately escaped query string
     */
    protected String buildQuery( boolean encode )
    {
		// Joins name=value pairs with '&' in HashMap iteration order, which is not insertion
		// order. Example: a=1 and b with an empty value give "a=1".
		StringBuffer result = new StringBuffer();
			
		boolean first = true;
			
		for ( Iterator i = params.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            String value = (String)entry.getValue();
			// Parameters with null or empty values are skipped entirely, including their name.
			if ( value != null && value.length() > 0 )
            {
				if ( first )
                {
					first = false;
				}
                else
                {
					result.append( '&' );
				}
				result.append( entry.getKey() );
				result.append( '=' );
                if ( encode )
                {
				try
					{
						// Names are appended as they are; only values are encoded, using the
						// charset named by strings[2].
						value = URLEncoder.encode(value, strings[ 2 ] );
					} catch ( UnsupportedEncodingException ex ) {
					    // If the charset is unsupported, the failure is logged and the value
					    // continues unencoded.
					    AbstractLogger.getInstance().logException( 0, ex );
					}
                value = TextUtils.replace( value, "", strings[ 3 ] );
                }
				result.append( value );
			}
		}
		
		return result.toString();
			
	}

    /**
     * Sets the url
     * @param str the url string
     */
    public void setUrl( String str )
    {
        url = str;
    }

    /**
     * Completes the url and returns the result.
     * @return  a complete url string
     * @throws NullPointerException if the url has not been set
     */
    public String toUrl()
    {
        // setUrl, a url-setting alias, the link constructors or a prior setUrl must have run
        // first.
        if ( url == null )
            throw new NullPointerException( strings[ 4 ] );
        String urlToUse = url;
        if ( response != null )
        {
           // encodeURL is applied only when the url does not already contain strings[5].
           if (urlToUse.indexOf(strings[ 5 ]) == -1)
           {
              urlToUse = response.encodeURL(urlToUse);
           }
        }
        // The '?' is appended even when the query is empty, giving "url?".
        return urlToUse + '?' +  buildQuery( true );
    }


    // the same operations under the names that the page beans and tags call them by

    public void setParameter( String name , String value )
    {
        setParam( name , value );
    }

    public void addParam( String name , String value )
    {
        setParam( name , value );
    }

    public void clearParameters()
    {
        clear();
    }

    public void reset()
    {
        clear();
    }

    /**
     * Calls retainOnly: every parameter not named in the array is removed, and an empty array
     * removes all of them.
     */
    public void setAction( String [] names )
    {
        retainOnly( names );
    }

    public void setExcludedNames( String [] names )
    {
        retainOnly( names );
    }

    public void setIgnoredKeys( String [] names )
    {
        retainOnly( names );
    }

    public void setPageNames( String [] names )
    {
        retainOnly( names );
    }

    public void setPaths( String [] names )
    {
        retainOnly( names );
    }

    public void addFieldNames( String [] names )
    {
        retainOnly( names );
    }

    /**
     * Sets the base url, as do setServlet, setPath and setTarget.
     */
    public void setServletName( String str )
    {
        setUrl( str );
    }

    public void setServlet( String str )
    {
        setUrl( str );
    }

    public void setPath( String str )
    {
        setUrl( str );
    }

    public void setTarget( String str )
    {
        setUrl( str );
    }

    /**
     * Returns the full link from toUrl, not the stored base url; it throws NullPointerException
     * when no url is set.
     */
    public String getUrl()
    {
        return toUrl();
    }

    public String getURL()
    {
        return toUrl();
    }

    public String getFullURL()
    {
        return toUrl();
    }

    public String build()
    {
        return toUrl();
    }

    /**
     * Returns the encoded query alone, with no url and no leading '?'.
     */
    public String getParams()
    {
        return buildQuery( true );
    }

    public String buildFields()
    {
        return buildQuery( true );
    }

    
	/**
	 * For input shorter than two chars, the first char is XORed with the same value that the
	 * decoder uses at positions 4, 9 and so on.
	 */
	private static char[] stringToKeyChars(String str) {
	char[] chars = str.toCharArray();
	if ( chars.length < 2 )
		chars[ 0 ] ^= 0x2B;
	return chars;
}

/**
 * XORs each char with one of five values picked by its position mod 5, then interns the result so
 * equal strings share one instance.
 */
private static String xorDecode( char[] str ) {
	char ch;
	for ( int i=0, len=str.length; i < len; i++ ) {
		char c = str[ i ];
		switch ( i % 5 ) {
			case 0:
				ch = 0x0A;
				break;
			case 1:
				ch = 0x67;
				break;
			case 2:
				ch = 0x7E;
				break;
			case 3:
				ch = 0x22;
				break;
			default:
				ch = 0x2B;
				break;
		}
		str[ i ] = (char)( c ^ ch );
	}
	return (new String( str )).intern();
}
}
