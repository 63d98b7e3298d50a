/*
 * Holds a user-domain datum for a JSP and returns it from getPropertyDecoratedObject;
 * setSourceBean only stores it and adds no properties to the map.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.PropertyDecorator;

public class DomainBean extends DynamicBean
    implements PropertyDecorator{

    protected SessionUrlBuilder reqparams; //To build requests
    protected UserDomainDatum md;

    public DomainBean() {}

    public Object getPropertyDecoratedObject(){
        return md;
    }

    public void setSourceBean(UserDomainDatum md) throws Exception{
        this.md = md;
    }
}
