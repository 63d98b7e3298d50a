/*
 * Includes its body unconditionally and, when the end tag runs, clears its sharedata field through
 * reset so a reused instance holds no earlier reference.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ShareData;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 共有情報のアクセス権をページ属性として扱うためのタグ
 */
public class	ShareTag extends TagSupport
{
	ShareData	sharedata;

	private	void	reset( )
	{
		sharedata=null;
	}

	public	int	doEndTag( )
	throws	JspException
	{
		reset( );
		return super.doEndTag( );
	}

	public	int	doStartTag( )
	throws	JspException
	{
		return EVAL_BODY_INCLUDE;
	}


	//
	// access ctrls
	//
	private	void	outAccess( String type, boolean b )
	{
		pageContext.setAttribute( type, new Boolean( b ) );
	}

}
