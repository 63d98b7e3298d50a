/*
 * Tells the JSP translator about four nested scripting variables for the share permission list
 * tag, named by ATTR_ITERATION_COUNTER, VI_NAME, VI_DESCRIPTION and VI_IS_CHECKED, each with a
 * type name built by decodeKey and decrypt. Static initializers run in textual order: the field
 * initializer for ATTR_ITERATION_COUNTER comes first, the names block second, and the vinfo block
 * last, so every name is set before vinfo reads it. getVariableInfo returns that one shared array
 * for every tag use.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class SharePermissionListTei extends TagExtraInfo implements TeiClasses
{
	static final String
        ATTR_ITERATION_COUNTER = decrypt( decodeKey( "" ) );

	static	final private String nameBase;
	static	final String VI_NAME;
	static	final String VI_DESCRIPTION;
    static	final String VI_IS_CHECKED;

    static {
        nameBase = decrypt( decodeKey( "" ) );

        VI_NAME = decrypt( decodeKey( "" ) );

        VI_DESCRIPTION = decrypt( decodeKey( "" ) );

        VI_IS_CHECKED = decrypt( decodeKey( "" ) );
	}

	/**
	 * One array shared by all instances; each entry is declared new (true) and NESTED, so it is
	 * visible only between the tag's start and end.
	 */
	static private  VariableInfo[]  vinfo;

	static	{
        vinfo = new VariableInfo[]{
            new VariableInfo( ATTR_ITERATION_COUNTER,
							  decrypt( decodeKey( "" ) ),
                              true, VariableInfo.NESTED ),

            new VariableInfo( VI_NAME,
							  decrypt( decodeKey( "" ) ),
                              true, VariableInfo.NESTED ),

            new VariableInfo( VI_DESCRIPTION,
							  decrypt( decodeKey( "" ) ),
                              true, VariableInfo.NESTED ),
            new VariableInfo( VI_IS_CHECKED,			
							  decrypt( decodeKey( "" ) ),
                              true, VariableInfo.NESTED ),
        };
	}

	public VariableInfo[] getVariableInfo( TagData data )
	{
		return vinfo;
	}

	/**
	 * Returns the key's chars; a one-char key has that char XORed with a fixed mask first, while
	 * longer keys pass through unchanged.
	 */
	static	private  char[]  decodeKey( String key )
	{
		char	c[] = key.toCharArray( ) ;
		if( c.length < 2 ){
			c[0] ^= 0x4a;
		}
		return c;

	}

	// decodes an obfuscated string constant
	static private String decrypt( char name[] )
	{
		// XORs each char in place with one of five masks chosen by index mod 5, so the pattern
		// repeats every five chars; interning lets equal names share one String.
		for( int i = 0, len; (len=name.length) > i; i++ ){
			switch( i % 5 ){
				case 0:	name[i] ^= 0x5f; break;
				case 1:	name[i] ^= 0x2f; break;
				case 2:	name[i] ^= 0x6f; break;
				case 3:	name[i] ^= 0x7a; break;
				case 4:	name[i] ^= 0x4a; break;
			}
		}


		return (new String( name )).intern();
	}

}
