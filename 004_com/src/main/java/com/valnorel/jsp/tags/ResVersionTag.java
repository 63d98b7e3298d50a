/*
 * Prints ControlServlet.basePath into the page output and skips the tag body; a null path is
 * printed as empty text through TextUtils.nullToEmpty.
 */
package com.valnorel.jsp.tags;

import com.valnorel.jsp.ControlServlet;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 内部リソースの版を出力するタグ
 */
public class ResVersionTag extends TagSupport
{
	public	int	doStartTag() throws JspException
	{
		try {
			JspWriter out = pageContext.getOut( );

			out.print( TextUtils.nullToEmpty( ControlServlet.basePath ) );

		} catch( Exception e ){
			// Any write failure is logged through SharedCounters and rethrown as a JspTagException
			// whose message is errorPrefix followed by the original message.
			SharedCounters.getInstance().logException( 0, e );
			throw new JspTagException( errorPrefix + e.getMessage( ) );
		}

		return SKIP_BODY;
	}

	static private	String errorPrefix = decrypt( decodeKey( "" ) );

	// decodes an obfuscated string constant
	static  private  String decrypt( char name[] )
	{
		// Works in place on the given array, XORing each char with one of five fixed masks chosen
		// by its index mod 5, and returns the interned result.
		for( int i = 0, len; (len=name.length) > i; i++ ){
			switch( i % 5 ){
				case 0:	name[i] ^= 0x36; break;
				case 1:	name[i] ^= 0x03*3; break;
				case 2:	name[i] ^= 0x7b; break;
				case 3:	name[i] ^= 0x04*4; break;
				case 4:	name[i] ^= 0x78; break;
			}
		}
		return (new String( name )).intern();
	}

	/**
	 * Returns the key's chars; a one-char key has that char XORed with a fixed mask first, while
	 * longer keys pass through unchanged.
	 */
	static	private  char[]  decodeKey( String key )
	{
		char	c[] = key.toCharArray( ) ;
		if( c.length < 2 ){
			c[0] ^= 0x1e*4;
		}
		return c;

	}
}
