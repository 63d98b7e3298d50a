/*
 * Declares the scripting variables of a JSP tag to the container: one variable named by NUMBER,
 * whose type name comes from a decoded constant, declared new and scoped NESTED so it exists only
 * inside the tag body. All constants are built when the class loads.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class NumberListTei extends TagExtraInfo {
	static final String NUMBER =decode( toChars( "" ) ) ;
	
	private static final String nameBase =decode( toChars( "" ) ) ;
	
	/**
	 * The same static array is returned by every call of getVariableInfo, whatever TagData it is
	 * given.
	 */
	private static VariableInfo[] vinfo =
			{
			new VariableInfo( NUMBER , decode( toChars( "" ) ) , true , VariableInfo.NESTED )
	} ;

	public VariableInfo[] getVariableInfo( TagData data ) {
		return vinfo ;
	}

	// decoding of the obfuscated string constants of this class
	private static char[] toChars( String s ) {
		char[] cs = s.toCharArray() ;
		if ( cs.length < 2 ) {
			cs[0] ^= 0x34 ;
		}
		return cs ;
	}

	private static String decode( char[] cs ) {
		for ( int i = 0 ; i < cs.length ; i++ ) {
			int key ;
			switch ( i % 5 ) {
				case 0 : key = 98 ; break ;
				case 1 : key = 80 ; break ;
				case 2 : key = 60 ; break ;
				case 3 : key = 117 ; break ;
				default : key = 52 ; break ;
			}
			cs[i] = (char) ( cs[i] ^ key ) ;
		}
		return new String( cs ).intern() ;
	}

}
