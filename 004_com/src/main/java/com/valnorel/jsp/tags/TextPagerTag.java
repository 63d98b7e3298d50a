/*
 * Shows the text attribute a window of pageSize chars at a time, picking the window from an offset
 * request parameter. doStartTag publishes, as page attributes, the window, the full length,
 * previous and next flags and, where a neighbouring window exists, a link to it. Links are built
 * with a SessionUrlBuilder based on viewLink. The body is always included. Errors are logged and
 * rethrown as JspTagException, and doEndTag resets the fields for reuse.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.DatumKinds;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * テキストをページ単位に分割して出力するためのタグ<br>
 * オフセットのパラメータから表示範囲を決め、テキスト、その長さ、
 * 前後ページの有無とリンクをページ属性に設定する<br>
 */
public class TextPagerTag
extends         DNTagSupport
implements      DatumKinds
{
private int		pageSize;
private String	viewLink;
private String	body;

private void	reset( )
{
viewLink = null;
body = null;
pageSize = 0;
}
public	int	doEndTag( )
throws	JspException
{
reset( );
return super.doEndTag( );
}

/**
 * Rejects zero or negative sizes when the attribute is set, so doStartTag can rely on pageSize
 * being positive.
 */
public	void	setPagesize	( Integer i )
throws	Exception				{ pageSize = i.intValue(); if( pageSize <= 0 ) throw new Exception( strings[0] );}
public	void	setViewlink	( String  s )
throws	Exception				{ viewLink = s; }
public	void	setText		( String  s )
throws	Exception				{ body = s; }




public	int	doStartTag( )
throws	JspException
{
try	{
	SessionUrlBuilder p
		= new SessionUrlBuilder( this, pageContext, viewLink );

	String text;
	boolean hasPrev;
	boolean hasNext;
	// A missing text attribute makes this throw NullPointerException, which the catch below turns
	// into a JspTagException.
	int len = body.length();
	int prevLink;
	int nextLink;

	if( len > pageSize  ){
		// Reads the offset from the request parameter named by strings[4]; the same name carries
		// the offset in the generated links.
		int off  = getParameterInt( strings[4], false );

		// An offset past the end is pulled back to the last full page. With len 25 and pageSize
		// 10, off 40 becomes 15, the window is chars 15 to 24, prevLink is 5 and nextLink 25 drops
		// to -1. An offset equal to len is not pulled back and gives an empty window.
		if( off > len ){
			off = len - pageSize;
		}
		if( off < 0 ){
			off = 0;
		}

		int endi = off + pageSize;

		if( endi > len ){
			endi = len;
		}
		text = body.substring(  off, endi );
		// prevLink can go negative: off 3 with pageSize 10 gives -7, so no previous link is
		// offered.
		prevLink = off - pageSize;
		nextLink = off + pageSize;

		if( nextLink >= len ){
			nextLink = -1;
		}

		// When ThemeResTag.mode is non-zero the whole text is shown and both links are dropped, as
		// for short text.
		if( ThemeResTag.mode != 0 ){
			text     = body;
			prevLink = -1;
			nextLink = -1;
		}
	} else {
			text     = body;
			prevLink = -1;
			nextLink = -1;
	}

	// -1, or any other negative value, means there is no link in that direction.
	hasPrev = prevLink >= 0;
	hasNext = nextLink >= 0;

	pageContext.setAttribute( strings[1], text );
	pageContext.setAttribute( strings[3], new Integer( len ));
	pageContext.setAttribute( strings[6], new Boolean( hasPrev ));
	pageContext.setAttribute( strings[8], new Boolean( hasNext ));

	// Link attributes are set only when the link exists, so pages must test the flags before using
	// them.
	if( hasPrev ){
		p.setParameter( strings[4], Integer.toString( prevLink ));
		pageContext.setAttribute( strings[2], p.toUrl( ));
	}
	if( hasNext ){
		p.setParameter( strings[4], Integer.toString( nextLink ));
		pageContext.setAttribute( strings[5], p.toUrl( ));
	}


} catch( Exception e ){
	SharedCounters.getInstance().logException( 0, e );
	throw new JspTagException(  strings[7] + e.getMessage( ));
}
return EVAL_BODY_INCLUDE;
}

// decodes an obfuscated string constant
static  private  String decrypt( char name[] )
{
	for( int i = 0, len; (len=name.length) > i; i++ ){
		switch( i % 5 ){
			case 0: name[i] ^= 0x20*1; break;
			case 1: name[i] ^= 0x0d*1; break;
			case 2: name[i] ^= 0x0a*1; break;
			case 3: name[i] ^= 0x62*1; break;
			case 4: name[i] ^= 0x2b*1; break;
		}
	}
	return (new String( name )).intern();
}

static  private  char[]  decodeKey( String key )
{
	char    c[] = key.toCharArray( ) ;
	if( c.length < 2 ){
		c[0] ^= 0x2b*1;
	}
	return c;
}

static private String strings[] = new String[]{
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
};

}
