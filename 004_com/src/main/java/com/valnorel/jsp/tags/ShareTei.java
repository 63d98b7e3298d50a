/*
 * Tells the JSP translator about the twelve nested scripting variables of the share tag, named by
 * the VI_ constants, each with its own type name built by decodeKey and decrypt. VI_IS_NEW is set
 * by its own declaration; the first static block fills the other names and nameBase, and the
 * second builds vinfo from them. getVariableInfo returns that same array whatever attributes the
 * tag carries.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ShareTei extends TagExtraInfo implements TeiClasses
{
	static	final private String nameBase;

	static	final String VI_NAME;
	static	final String VI_LINK_VIEW;
	static	final String VI_LINK_DELETE;
	static	final String VI_LINK_UPDATE;
	static	final String VI_IS_ACCESS_ALL;
	static	final String VI_IS_ACCESS_PUBLIC;
	static	final String VI_IS_ACCESS_PUBLIC_ALLOWED;
	static	final String VI_IS_ACCESS_PASSWORD;
	static	final String VI_IS_ACCESS_USERS;
	static	final String VI_ACCESS_PASSWORD;
	/**
	 * Initialized at its declaration, which runs before both static blocks below because static
	 * initializers execute in textual order.
	 */
	static	final String VI_IS_NEW                       = decrypt( decodeKey( "" ) );
	static	final String VI_USERS_OL;

	static	{
		// The order of these assignments does not matter, since no name depends on another; each
		// blank final must be assigned exactly once, and all are set before the vinfo block reads
		// them.
		VI_ACCESS_PASSWORD = decrypt( decodeKey( "" ) );

		VI_IS_ACCESS_ALL = decrypt( decodeKey( "" ) );

		VI_LINK_UPDATE = decrypt( decodeKey( "" ) );

		VI_IS_ACCESS_USERS = decrypt( decodeKey( "" ) );

		VI_NAME = decrypt( decodeKey( "" ) );

		VI_IS_ACCESS_PASSWORD = decrypt( decodeKey( "" ) );

		nameBase = decrypt( decodeKey( "" ) );

		VI_LINK_DELETE = decrypt( decodeKey( "" ) );

		VI_IS_ACCESS_PUBLIC = decrypt( decodeKey( "" ) );

		VI_IS_ACCESS_PUBLIC_ALLOWED = decrypt( decodeKey( "" ) );

		VI_USERS_OL = decrypt( decodeKey( "" ) );

		VI_LINK_VIEW = decrypt( decodeKey( "" ) );
	}

	static  private VariableInfo[] vinfo;

	static {
		// Entry order is the order the variables are reported to the translator. Each entry is
		// declared new (true) and NESTED, so it exists only inside the tag body. Adding a variable
		// means adding a constant above and an entry here with its type name.
		vinfo = new VariableInfo[]{
			new VariableInfo( VI_NAME,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),

			new VariableInfo( VI_LINK_DELETE,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),

			new VariableInfo( VI_LINK_UPDATE,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),

			new VariableInfo( VI_LINK_VIEW,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),

			new VariableInfo( VI_ACCESS_PASSWORD,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),

			new VariableInfo( VI_IS_ACCESS_ALL,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),

			new VariableInfo( VI_IS_ACCESS_PUBLIC,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),


			new VariableInfo( VI_IS_ACCESS_PUBLIC_ALLOWED,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),

			new VariableInfo( VI_IS_ACCESS_PASSWORD,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),


			new VariableInfo( VI_IS_ACCESS_USERS,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),

			new VariableInfo( VI_IS_NEW,
							  decrypt( decodeKey( "" ) ),
							  true, VariableInfo.NESTED ),

			new VariableInfo( VI_USERS_OL,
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
		char    c[] = key.toCharArray( ) ;
		if( c.length < 2 ){
			c[0]  ^= 0x6e;
		}
		return c;
	}

	// decodes an obfuscated string constant
	static private String decrypt( char name[] )
	{
		// XORs each char in place with one of five masks chosen by index mod 5, then interns the
		// result.
		for( int i = 0, len; (len=name.length) > i; i++ ){
			switch( i % 5 ){
				case 0: name[i] ^= 0x6f; break;
				case 1: name[i] ^= 0x19/1; break;
				case 2: name[i] ^= 0x5e; break;
				case 3: name[i] ^= 0x58; break;
				case 4: name[i] ^= 0x6e; break;
			}
		}


		return (new String( name )).intern();
	}

}
