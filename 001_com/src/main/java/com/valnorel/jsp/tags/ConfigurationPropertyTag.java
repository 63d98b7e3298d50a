/*
 * Looks up one configuration property and exposes its value to the tag body through the variable
 * declared by ConfigurationPropertyTei. The property name comes from the name attribute or,
 * failing that, from the current name published by an enclosing ConfigurationPropertyListTag. The
 * default attribute is passed to the lookup as its fallback.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ObjectGroupConstants;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ConfigurationPropertyTag extends TagSupport implements ObjectGroupConstants 
{

    public int doStartTag() throws JspException {
        try {
        	if(name==null){//see if we get it from the parents body tag
        		name= (String)pageContext.findAttribute(ConfigurationPropertyListTag.ATTRIBUTE_CONFIGPROPERTYLYST_PNAME);
        	}    		
        	// With neither source there is nothing to look up, so the tag fails with a
        	// JspTagException.
        	if(name==null){//no one knows us
        		throw new Exception("name attribute missing, no surrounding configurationcropertylisttag found");
        	}
        	
			String value = ServiceRegistry.getContext().getProperties().getString(name,def);
			// A missing value is logged and published as an empty string, so the body never sees
			// null.
			if(value == null){
				LeveledLogger.getInstance().log(0,"ConfigurationPropertyTag: null value for the property: " + name);
				value = "";
			}
			// Boolean text in any letter case is uppercased, so "True" becomes "TRUE"; other
			// values pass through unchanged.
			if (value.equalsIgnoreCase("true"))
				value = "TRUE";
			else if (value.equalsIgnoreCase("false"))
				value = "FALSE";

            pageContext.setAttribute(ConfigurationPropertyTei.VALUE, value);
            return EVAL_BODY_INCLUDE;
        }
        catch(Throwable t) {
        		LeveledLogger.getInstance().log(0,t);
        		throw new JspTagException("ConfigurationPropertyTag: " + t.getMessage());
        }
    }

    public void setDefault(String def) throws Exception
    {
    	this.def = def;
    }

    public void setName(String name) throws Exception
    {
    	this.name = name;
    }
    public int doEndTag() throws JspException{	
    	System.out.println(name);
    	// Clearing name matters inside a list loop: without it, the next pass would keep the
    	// previous property name instead of reading the new one from the list tag.
    	reset();
    	return super.doEndTag();
    }
	private void reset(){
		def=null;
		name=null;
	}    
    private String def;
    private String name;
	
}
