/*
 * A JSP tag that looks up a preference for the current session through FolderHandler and exposes
 * it as a page attribute while the tag body runs. The setters supply the preference name, cfg and
 * a fallback value. doStartTag resolves the value and saves whatever the attribute held before.
 * doEndTag puts that saved value back and clears the name, the default and the saved value.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.DatumTypes;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class PreferenceTag extends TagSupport implements DatumTypes
    {
    //Getters/setters
    private String name;
    private String cfg;
    /**
     * Fallback that is used when the lookup returns null or throws. It is set through the default
     * attribute.
     */
    private String def;

    //cached
    private String old;

    private void reset()
	{
        old = null;
	def = null;
        name=null;
	}
    public int doEndTag() throws JspException 
	{
	// The attribute is restored only when it held a value before the tag. If it held none, the
	// value written by doStartTag stays in page scope after the tag ends.
	if(old!=null)pageContext.setAttribute(strings[0], old);
        reset();
        return super.doEndTag();
	}
     /**
     * 
     * @param name 
     * @throws Exception 
     * @attributeTypeJsp String 
     */
    public void setName(String name) throws Exception
	{
	this.name=name;
	}
    /**
     * 
     * @param cfg 
     * @throws Exception 
     * @attributeTypeJsp String 
     */
    public void setCfg(String cfg) throws Exception
	{
	this.cfg=cfg;
	}
     /**
     * 
     * @param def 
     * @throws Exception 
     * @attributeTypeJsp String 
     */
    public void setDefault(String def) throws Exception
	{
	this.def=def;
	}
    public int doStartTag() throws JspException
	{
	String str;
	try
	    {
	    if(cfg!=null)
		    {
		    // When cfg is set, the user-preference lookup also receives the default. In dev mode
		    // that result is discarded and replaced by the plain session preference.
		    str=FolderHandler.getUserPreference(pageContext.getSession(), name, cfg,def);
		    if(ThemeResTag.devMode)str=FolderHandler.getPreference(pageContext.getSession(), name);
		    }
	    else str=FolderHandler.getPreference(pageContext.getSession(), name);
	    }
	catch(Exception e){str = def;}
	// This covers a null lookup result. It also covers a failed lookup, where the catch has
	// already assigned def, which may itself be null.
	if(str == null && def!=null) str = def; //default value
        if(str==null)
	    {
	    // With no value and no default, the preference name is logged at level 0 and the body is
	    // skipped. old stays null, so doEndTag leaves the attribute alone.
	    AbstractLogger.getInstance().logMessageAt(0,strings[1] + name);
	    return SKIP_BODY;
	    }
	// The earlier value is saved before it is overwritten, so it is visible again once doEndTag
	// runs.
	old=(String)pageContext.getAttribute(strings[0]);    //save the current value
        pageContext.setAttribute(strings[0], str);
	return EVAL_BODY_INCLUDE;
	}
    private static char[] xorChars(String s){
        char[] chars = s.toCharArray();
        if(chars.length < 2){
            chars[0] = (char)(chars[0] ^ 99);
        }
        return chars;
    } // End of the xorChars method

    private static String decode(char[] buf) {
        int length = buf.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 14; break;
                case 1: key = 98; break;
                case 2: key = 31; break;
                case 3: key = 98; break;
                default: key = 99; break;
            }
            buf[i] = (char)(buf[i] ^ key);
        }
        return new String(buf).intern();
    }
    /**
     * Index 0 names the page attribute that carries the value, and index 1 prefixes the log
     * message for a missing preference.
     */
    private static String[] strings={
    decode(xorChars("")), 	/*pageContext attribute*/
    decode(xorChars("")),
    };
    }
