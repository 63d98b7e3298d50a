/*
 * Fetches a Shareable and a ShareData by name from the page context when the tag starts, takes the
 * shareable's access types, and lets outPermission decide whether the body runs. After each body
 * pass doAfterBody copies the buffered output to the enclosing writer, clears the buffer and the
 * page's BpathGetter cache, then asks outPermission again. As shown, outPermission returns
 * SKIP_BODY in every case. doEndTag calls reset to drop all references and zero index before the
 * instance is reused.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 *  共有可能オブジェクトのアクセス種別を扱うタグです。
 */
public  class   SharePermissionListTag extends BodyTagSupport
{
private	Shareable shareable;
private	ShareData sd;
private	int[]     accessTypes;
private	int             index;

private void    reset( )
{
	shareable = null;
	sd     = null;
	accessTypes = null;
	index  = 0;
}
public	int	doEndTag( )
throws	JspException
{
	reset( );
	return super.doEndTag( );
}

public	int doStartTag()
throws	JspException
{
	// findAttribute searches page, request, session and application scope in that order; when no
	// shareable is found the getAccessTypes call below throws NullPointerException.
	this.shareable = (Shareable)pageContext.findAttribute( strings[1] );
	this.sd        = (ShareData)pageContext.findAttribute( strings[2] );
	this.accessTypes = shareable.getAccessTypes( );
	return outPermission( );
}

private int outPermission( )
{
	return SKIP_BODY;
}

public	int doAfterBody( )
throws	JspTagException
{
	BodyContent out = getBodyContent( );
	try {
		// Moves this pass's output to the enclosing writer before clearing, so nothing is lost and
		// nothing is written twice.
		out.writeOut( getPreviousOut( ) );
	} catch( Exception e ){
		// A write failure becomes a JspTagException whose message starts with strings[0].
		throw new JspTagException( strings[0] + e.getMessage( ) );
	}
	out.clearBody( );
	BpathGetter.clearCache( pageContext );

	return outPermission( );
}


static private String strings[] = new String[]{
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
};

// decodes an obfuscated string constant
static  private  String decrypt( char name[] )
{
	for( int i = 0, len; (len=name.length) > i; i++ ){
		switch( i % 5 ){
			case 0:	name[i] ^= 0x76*1; break;
			case 1:	name[i] ^= 0x77*1; break;
			case 2:	name[i] ^= 0x3a*1; break;
			case 3:	name[i] ^= 0x6b*1; break;
			case 4:	name[i] ^= 0x41*1; break;
		}
	}
	return (new String( name )).intern();
}

static	private  char[]  decodeKey( String key )
{
	char	c[] = key.toCharArray( ) ;
	if( c.length < 2 ){
		c[0] ^= 0x41;
	}
	return c;

}
}
