package com.welrelor.freedom.common;

public abstract class CommandNewDatum extends Datum implements Command
{
	public CommandNewDatum(final String s)
	{
		super(s);
	}

	public abstract Datum createNewDatum() throws Exception;

    public boolean isListVisible()
    {
        return false;
    }

    String className;

	public String getIconResourcePath()
	{
		return(iconPath);
	}

	private static String iconPath = decipherString(toXorChars(""));

	private static char[] toXorChars(String s)
	{
		char[] ca = s.toCharArray();

		if(ca.length<2)
		{
			ca[0] ^= '\u0036';
		}

		return(ca);
	}

	private static String decipherString(final char[] sc)
	{
		final int c = sc.length;

		for(int i=0; i<c; i++)
		{
			final char t = sc[i];
			final char xor;

			switch(i%5)
			{
				case 0: xor = '\u003A'; // 58;
					break;
				case 1: xor = '\u0002'; // 2;
					break;
				case 2: xor = '\u0079'; // 121;
					break;
				case 3: xor = '\u0017'; // 23;
					break;
				default: xor = '\u0036'; // 54;
					break;
			}
			sc[i] = (char)(t ^ xor);
		}

		return(new String(sc).intern());
	}

}
