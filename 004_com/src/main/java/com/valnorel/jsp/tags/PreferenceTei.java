/*
 * Tells the JSP translator about the one scripting variable the preference tag exposes: VALUE, of
 * type typeName, declared new and NESTED so it exists only inside the tag body. The static
 * initializer fills typeName and VALUE before any instance exists, so the instance block that
 * builds vinfo always sees them set.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * ユーザ設定タグの TEI です
 */
public class PreferenceTei extends TagExtraInfo implements TeiClasses
{
	private	VariableInfo[] vinfo;

	/**
	 * Ignores the tag's attributes, so every use of the tag declares the same variable.
	 */
	public VariableInfo[] getVariableInfo( TagData data )
	{
		return vinfo;
	}

	private	static  char[]  decodeKey( String key )
	{
		char	c[] = key.toCharArray( ) ;
		if( c.length < 2 ){
			c[0] ^= 0x7c;
		}
		return c;

	}

	// decodes an obfuscated string constant
	private	static String	decrypt( char name[] )
	{
		for( int i = 0, len; (len=name.length) > i; i++ ){
			switch( i % 5 ){
				case 0:	name[i] ^= 0x40; break;
				case 1:	name[i] ^= 0x04; break;
				case 2:	name[i] ^= 0x2f; break;
				case 3:	name[i] ^= 0x1b; break;
				case 4:	name[i] ^= 0x7c; break;
			}
		}


		return (new String( name )).intern();
	}

	{
		vinfo = new VariableInfo[]{
			new VariableInfo( VALUE, typeName, true, VariableInfo.NESTED ),
		};
	}

	static		private String typeName;
	static		final private String nameBase;
	static		final String VALUE;

	static {
		typeName = decrypt( decodeKey( "" ) );

		nameBase = decrypt( decodeKey( "" ) );

		VALUE = decrypt( decodeKey( "" ) );
	}


}
