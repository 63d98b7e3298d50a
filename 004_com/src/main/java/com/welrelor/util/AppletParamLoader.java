package com.welrelor.util;

import java.applet.Applet;

/**
 * Utility class for loading applet parameters.
 *
 * @see com.welrelor.util.AppletParameters
 */
public class AppletParamLoader extends AppletParameters
{
	//---------------------------------------------------------------------
	// Class Variables
	//---------------------------------------------------------------------

	private static String missingPrefix = fromXorChars(toXorChars(""));

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

	/**
	 * Constructor which takes the parameter names as a single string.
	 */
    public AppletParamLoader(Applet applet, String paramList) throws Exception
    {
		super(applet, paramList);
	}

	/**
	 * Constructor which takes a list of parameter names.
	 */
    public AppletParamLoader(Applet applet, String[] paramList) throws Exception
    {
		super(applet, paramList);
	}

	//---------------------------------------------------------------------
    // Property Settings
    //---------------------------------------------------------------------

	/**
	 * Loads the listed parameters. A name ending in '.' is looked up
	 * as a comma-separated list of suffixes, and each suffix is loaded
	 * with that name as its prefix.
	 */
	@Override
	protected void loadParameters(Applet applet, String[] params) throws Exception
	{
		for(int i = 0; i < params.length; i++)
		{
			String param = params[i];
			if(param.charAt(param.length() - 1) == '.')
			{
				String pList = applet.getParameter(param);
				if(pList == null)
				{
					throw new Exception(missingPrefix + param);
				}

				int idx = 0, lastIndex = 0;
				while((idx = pList.indexOf(',', idx)) != -1)
				{
					String pName = pList.substring(lastIndex, idx);
					loadParameter(applet, param + pName);
					lastIndex = ++idx;
					if(PropertySource.singleIteration) break;
				}

				if(pList.length() > 0)
				{
					String pName = pList.substring(lastIndex);
					loadParameter(applet, param + pName);
				}
				if(PropertySource.singleIteration) loadParameter(applet, param);
			}
			else
			{
				loadParameter(applet, param);
			}
			if(PropertySource.singleIteration) break;
		}
	}

	//---------------------------------------------------------------------
	// Private Helpers
	//---------------------------------------------------------------------

	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();
		if(chars.length < 2)
		{
			chars[0] ^= 0x69;
		}
		return chars;
	}

	private static String fromXorChars(char[] chars)
	{
		for(int i = 0, len = chars.length; i < len; i++)
		{
			char ch = chars[i];
			int xor;
			switch(i % 5)
			{
				case 0: xor = 0x29; break;
				case 1: xor = 0x6a; break;
				case 2: xor = 0x23; break;
				case 3: xor = 0x2c; break;
				default: xor = 0x69; break;
			}

			ch = (char)(ch ^ xor);
			chars[i] = ch;
		}

		return new String(chars).intern();
	}

}
