package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Implements the tag that retrieves and displays
 * a preference.
*/
public class PreferenceOutTag extends TagSupport {
	private String name;
	private String cfg;
	private String def;
   private static String[] texts
		=	{xorToString(toCharBuffer(""))
		,xorToString(toCharBuffer(""))};

	/**
	 * Creates a new PreferenceOutTag object
	 */
	public PreferenceOutTag() {
		super();
	}

	/**
	 * @param name The name of the preference to retrieve
	 */
	public void setName(String name)
		throws Exception
	{
		this.name = name;
	}

	/**
	 * @param cfg The configuration to read the preference from
	 */
	public void setCfg(String cfg)
		throws Exception
	{
		this.cfg = cfg;
	}

	/**
	 * @param def The default value
	 */
	 public void setDefault( String def )
	 	throws Exception
	{
		this.def = def;
	}
	/**
	 *	This actually prints the preference
	 */
	public int doStartTag()
		throws JspException
	{
		// Get pref
		String pr = null;
		try {
			if (cfg != null) {
				pr = FolderHandler.getUserPreference(pageContext.getSession(), name, cfg, def );
				if ( ThemeResTag.devMode )
					pr = FolderHandler.getPreference(pageContext.getSession(), name);
			} else
				pr = FolderHandler.getPreference(pageContext.getSession(), name);
		} catch (Throwable e) {
			AbstractLogger.getInstance().logErrorAt(2, e);
			pr = def;
		}

		if( pr == null && def != null )
			pr = def;

		// If unavailable, set to empty string
		if (pr == null) {
			AbstractLogger.getInstance().logMessageAt(0, texts[1] + name);
			pr = "" ;
		}
		// Print it
		try {
			pageContext.getOut().print(escapeHtml(pr));
			return SKIP_BODY;
		}
		catch (Throwable e) {
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(texts[0]+e.getMessage());
		}
	}

	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

// Decoding of the encoded string constants
private static char[] toCharBuffer ( String str ) {
    char[] cBuf = str.toCharArray();
    if( cBuf.length < 2 ) cBuf[0] ^= 0x33;
    return cBuf;
}
private static char xorToChar( char c , int off ) {
    int xorVal = 0;
    switch( off % 5 ) {
        case 0: xorVal = 33;break;
        case 1: xorVal = 102;break;
        case 2: xorVal = 37;break;
        case 3: xorVal = 12;break;
        default: xorVal = 51;break;
    }
    return (char) (c ^ xorVal);
}
private static String xorToString( char[] cBuf ) {
    int l = cBuf.length;
    for( int i = 0 ; l > i ; i++ ) {
        cBuf[i] = xorToChar(cBuf[i],i);
    }
    return new String(cBuf).intern();
}
}
