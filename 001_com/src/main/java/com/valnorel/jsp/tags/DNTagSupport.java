/*
 * Base for tags that read request parameters. getParameter treats an empty value as absent and
 * throws JspException when a needed parameter is missing. The int and long readers return 0 for a
 * missing optional parameter and otherwise parse the value, so a non-numeric value raises
 * NumberFormatException. The one-argument overloads treat the parameter as needed.
 */
package com.valnorel.jsp.tags;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class DNTagSupport extends TagSupport {

    protected int getParameterInt(String parameter, boolean needed) throws JspException{
        String value=getParameter(parameter,needed);
        // When needed is true, a null never reaches this point, because getParameter has already
        // thrown.
        if (value==null && !needed){
            return 0;
        }
        else
            return  Integer.parseInt(value);
    }

    protected int getParameterInt(String parameter) throws JspException{
        return getParameterInt(parameter, true);
    }

    protected long getParameterLong(String parameter, boolean needed) throws JspException{
        String value=getParameter(parameter,needed);
        if (value==null && !needed){
            return 0;
        }
        else
            return  Long.parseLong(value);
    }

    protected long getParameterLong(String parameter) throws JspException{
        return getParameterLong(parameter, true);
    }

    protected String getParameter(String parameter, boolean needed) throws JspException{
        ServletRequest request = pageContext.getRequest();
        String value = request.getParameter(parameter);
        // A request with "?id=" yields "", which is turned into null so it counts as missing.
        if (value !=null && value.length()==0){
            value=null;
        }
        if (value == null && needed){
            throw new JspException("Parameter not found:"+parameter);
        }
        return value;
    }

    protected String getParameter(String parameter) throws JspException {
        return getParameter(parameter, true);
    }

}
