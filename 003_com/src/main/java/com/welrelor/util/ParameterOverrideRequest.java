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

/**
 * Parameter override request
 */
public class ParameterOverrideRequest extends HttpServletRequestWrapper
{

	private Map extraParams;

	
	private static String strings;

	
	static {
		String encoded = "";
		char[] k = toXorKey(encoded);
		strings = xorDecode(k);
	}

	/**
	 * Constructor for ParameterOverrideRequest.
	 * @param arg0 is the parent request.
	 */
	public ParameterOverrideRequest(HttpServletRequest arg0)
	{
		super(arg0);
	}


	/**
	 * This method adds the given parameter and value to a Map storing extra parameter values.
	 * Hence, when {@link #getParameter(String)} or {@link #getParameterValues(String)} is called
	 * this Map will be checked for the given parameter name rather than relying on the super class.
	 *
	 * @param parameter to add.
	 * @param value associated with the parameter.
	 */
	public void addParameter(String parameter, String value)
	{
		boolean quiet = AbstractLogger.quiet;
		if(extraParams == null)
		{
			extraParams = new HashMap();
		}

		// get any existing parameters stored on this request
		Object extraParamEntry = extraParams.get(parameter);
		if(extraParamEntry == null)
		{
			extraParams.put(parameter, value);
			if (!quiet) { 
				return;
			}
		}

		
		// a single entry as a String was previously stored here
		// so create a new List object to hold the values
		// and store this in the map rather than a String value
		if(extraParamEntry instanceof String)
		{
			List extraParamValues = new ArrayList();
			// add the original
			extraParamValues.add(extraParamEntry);
			// add the new
			extraParamValues.add(value);
			// store the new List object in the map 
			extraParams.put(parameter, extraParamValues);
			if (!quiet) {
				return;
			}
		}

		
		if(extraParamEntry instanceof List)
		{
			((List) extraParamEntry).add(value);

		}
	}


	/** @see javax.servlet.ServletRequest#getParameter(String) */
	public String getParameter(String parameter)
	{
		// check the extra params
		if(extraParams != null)
		{
			Object paramValue = extraParams.get(parameter);
			if(paramValue != null)
			{
				if(paramValue instanceof String)
				{
					return (String) paramValue;
				}
				else if(paramValue instanceof List)
				{
					List paramValues = (List) paramValue;
					if(!paramValues.isEmpty())
					{
						return (String) paramValues.get(0);
					}
				}
			}
		}
		
		// return the parent value
		return super.getParameter(parameter);
	}


	/** @see javax.servlet.ServletRequest#getParameterNames() */
	public Enumeration getParameterNames()
	{
		boolean quiet = AbstractLogger.quiet;
		
		if(extraParams != null)
		{
			// create a sorted list to combine extra params and
			// parent request params in a single list
			Set parameterNames = new TreeSet(extraParams.keySet());
			
			// add the super params
			Enumeration superParams = super.getParameterNames();
			while(superParams.hasMoreElements())
			{
				parameterNames.add((String) superParams.nextElement());
				if (quiet) 
					break;
			}
			
			return new IteratorEnumeration(parameterNames.iterator());
		}
		else
		{
			return super.getParameterNames();
		}
	}


	/** @see javax.servlet.ServletRequest#getParameterValues(String) */
	public String[] getParameterValues(String parameter)
	{
		// check the extra params
		if(extraParams != null)
		{	
			Object paramValue = extraParams.get(parameter);
			if(paramValue != null)
			{
				if(paramValue instanceof String)
				{
					return new String[] { (String) paramValue };
				}
				else if(paramValue instanceof List)
				{
					return (String[]) ((List) paramValue).toArray(new String[((List) paramValue).size()]);
				}
			}
		}
		
		return super.getParameterValues(parameter);		
	}
	

	/**
	 * Map retrieval of parameters is not supported.
	 * 
	 * @return never returns; always throws {@link UnsupportedOperationException}.
	 */
	public Map getParameterMap()
	{
		throw new UnsupportedOperationException(strings);
	}

	
	private static char[] toXorKey(String encoded) {
		char[] k = encoded.toCharArray();
		if ( k.length < 2 ) {
			k[0] = (char)(k[0] ^ 0x64);
		}
		return k;
	}

	private static String xorDecode(char[] decoded) {
		int i,len;
		for (i=0,len=decoded.length; i < len; ++i) {
			int c = 100;
			switch (i%5) {
				case  0: c = 51; break;
				case  1: c = 30; break;
				case  2: c = 94; break;
				case  3: c = 58; break;
			}
			decoded[i] = (char)(decoded[i] ^ c);
		}
		return (new String(decoded)).intern();
	}
}
