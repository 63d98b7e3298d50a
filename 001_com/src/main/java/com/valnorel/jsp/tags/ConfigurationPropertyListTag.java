/*
 * Repeats its body once for each configuration property in the property space named by the name
 * attribute. On each pass it puts the full property name into a page attribute, so that a nested
 * ConfigurationPropertyTag can read that property. doStartTag collects the names and publishes the
 * first; doAfterBody flushes the buffered body and publishes the next; doEndTag clears the
 * attribute and the loop state.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ConfigProperties;

import java.util.Enumeration;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ConfigurationPropertyListTag extends BodyTagSupport {
	public int doEndTag() throws JspException{
		// Removing the attribute keeps a ConfigurationPropertyTag used later on the page from
		// picking up the last name of this loop.
		pageContext.removeAttribute(ATTRIBUTE_CONFIGPROPERTYLYST_PNAME,PageContext.PAGE_SCOPE);
		reset();
		return super.doEndTag();
	}
    public int doAfterBody() throws JspTagException {
        BodyContent bc = getBodyContent();
        try {
            bc.writeOut(getPreviousOut());
        }
        catch (Throwable e) {
            throw new JspTagException("ConfigurationPropertyListTag: " + e.getMessage());
        }
        // The body is written to the enclosing writer and then cleared, so each pass adds only its
        // own output.
        bc.clearBody();
        return outItem();
    }
    private int outItem(){
    	// Returns SKIP_BODY once all names have been used, and straight away when the space has no
    	// properties.
    	if(names!=null && index<names.length){
	        pageContext.setAttribute(ATTRIBUTE_CONFIGPROPERTYLYST_PNAME,names[index]);
	        index++;
	        return EVAL_BODY_BUFFERED;
    	}
    	return SKIP_BODY;   	
    }
    public int doStartTag() throws JspException{
    	try{
			ConfigProperties cp=ServiceRegistry.getContext().getProperties().subset(spaceName);
	    	names =new String[cp.size()];
	    	int n=0;
	    	Enumeration en=cp.keys(); 
	    	while(en.hasMoreElements()){
	    		// Each key is stored with the space name in front; for example, space "mail" and
	    		// key "host" give "mail.host".
	    		names[n++] = spaceName+'.'+(String)en.nextElement();
	    	}
    	    return outItem();
    	}
    	catch(Throwable t){
    		LeveledLogger.getInstance().log(0,t);
    		throw new JspTagException("ConfigurationPropertyListTag: " + t.getMessage());
    	}
    }
    public void setName(String spaceName){
    	this.spaceName = spaceName;
    }
    
    /**
     * Clearing names and index lets a reused tag instance start a fresh loop.
     */
    private void reset(){
    	names=null;
    	index=0;
    }
    public void release(){
    	super.release();
    	spaceName=null;
    }
    private String spaceName;
    private int index;
    private String names[];
    public static final String ATTRIBUTE_CONFIGPROPERTYLYST_PNAME="ConfigurationPropertyListTag_pname";
}
