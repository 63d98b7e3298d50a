/*
 * Looks up a user preference when the tag starts and publishes it as a page attribute, saving that
 * attribute's earlier value so doEndTag can put it back. doStartTag chooses between
 * Events.getPreference, which also takes cfg and def, and Events.getUserPreference, then falls
 * back to def when the lookup throws or yields null. With no value at all it logs the preference
 * name and skips the body; otherwise the body is included with the attribute set. reset clears
 * old, def and name after each end tag, while cfg keeps its last value.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.DatumKinds;
import com.welrelor.freedom.web.Events;
import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * ユーザの環境設定値を取得し、ページ属性に設定するタグ。<br>
 * 値が取得できない場合はデフォルト値を用い、終了時に以前の属性値を戻す。
 */
public class PreferenceTag
extends         TagSupport
implements      DatumKinds
{
private String  name;
private String  cfg;
private String  def;
private String old;

private	void	reset()
{
	old  = null;
	def  = null;
	name = null;
}
public	int	doEndTag( )throws JspException
{
	// Restores only when doStartTag found an earlier non-null value; if there was none, the value
	// set by doStartTag stays on the page.
	if( old != null ){
		pageContext.setAttribute( strings[0], old );
	}
	reset( );
	return super.doEndTag( );
}
	
public	void	setName		( String name )
throws	Exception			{ this.name = name; }
public	void	setCfg		( String cfg  )
throws	Exception			{ this.cfg  = cfg; }
public	void	setDefault	( String def  )
throws	Exception			{ this.def  = def; }

	
public	int	doStartTag( )
throws	JspException
{
	String s;

	try {
		if( cfg != null ){
			s = Events.getPreference( pageContext.getSession(), name, cfg, def );
			
			// When ThemeResTag.mode is non-zero the configured lookup is replaced by the user's
			// own preference, which may be null and then falls back to def below.
			if( ThemeResTag.mode != 0 ){
				s = Events.getUserPreference( pageContext.getSession(), name );
			}
		} else {
			s = Events.getUserPreference( pageContext.getSession(), name );
		}
	} catch( Exception e ){
		// Any lookup failure is treated as a missing value and yields def, which may itself be
		// null.
		s = def;
	}
	
	if( s == null && def != null ){
		s = def;
	}
	

	if( s == null ){
		SharedCounters.getInstance().logMessage( 0, strings[1] + name );
		return SKIP_BODY;
	} else {
		// Saved before overwriting so doEndTag can put it back.
		old = (String)pageContext.getAttribute( strings[0] );
		pageContext.setAttribute( strings[0], s );
		return EVAL_BODY_INCLUDE;
	}
}

static private char[] decodeKey( String key )
{
	char	c[] = key.toCharArray( ) ;
	if( c.length < 2 ){
		c[0] ^= 0x72;
	}
	return c;

}

// decodes an obfuscated string constant
static private String decrypt( char name[] )
{
	for( int i = 0, len; (len=name.length) > i; i++ ){
		switch( i % 5 ){
			case 0:	name[i] ^= 0x7e; break;
			case 1:	name[i] ^= 0x27; break;
			case 2:	name[i] ^= 0x44; break;
			case 3:	name[i] ^= 0x37; break;
			case 4:	name[i] ^= 0x72; break;
		}
	}


	return (new String( name )).intern();
}

static private String strings[] = new String[]{
	decrypt( decodeKey( "" ) ),
	decrypt( decodeKey( "" ) ),
};

}
