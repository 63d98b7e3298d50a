/*
 * A TagExtraInfo declaring two nested scripting variables, whose names and types are decoded at
 * class load with the same positional XOR helpers. getVariableInfo returns one shared static array
 * for every tag use.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DomainLinksTei extends TagExtraInfo  implements TeiClasses

{
	private final static String nameBase = xorDecode(toXorChars(""));
	final static String LINK_VIEW = xorDecode(toXorChars(""));
	final static String LINK_NEW = xorDecode(toXorChars(""));

	/**
	 * Both variables are declared new and NESTED, so they exist only inside the tag body.
	 */
	@SuppressWarnings("rawtypes")
	private static VariableInfo vinfo[] = new VariableInfo[] {
			new VariableInfo(LINK_VIEW, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
			new VariableInfo(LINK_NEW, xorDecode(toXorChars("")), true, VariableInfo.NESTED)
	};

	public DomainLinksTei()
	{
	}

	@SuppressWarnings("rawtypes")
	public VariableInfo[] getVariableInfo(TagData data)
	{
		// The TagData is ignored, and every call returns the same array.
		return vinfo;
	}
	
	
	/**
	 * Encrypt - Decrypt Utils
	 */
	@SuppressWarnings("unused")
	private static char[] toXorChars(String s)
	{
		char[] a = s.toCharArray();
		// Only a one-character input is pre-XORed with 0x15.
		if( a.length < 2 )
		{
			a[0] ^=  0x15 ; 
		}
		return a;
	}
	private static String xorDecode(char[] a)
	{
		// Each character is XORed in place with the key for its position modulo 5, and the result
		// is interned.
		for( int k  = 0, len = a.length; k < len; ++k )
		{
			char c1 = a[k];
			char c2;
			switch(k % 5)
			{
			case 0:
			{
				c2 = 0x61;
				break;
			}
			case 1:
			{
				c2 = 0x73;
				break;
			}
			case 2:
			{
				c2 = 0x36;
				break;
			}
			case 3:
			{
				c2 = 0x6b;
				break;
			}
			default:
			{
				c2 = 0x15;
			}
			}
			a[k] = (char)(c1 ^ c2);
		}
		return (new String(a)).intern();
	}

}
