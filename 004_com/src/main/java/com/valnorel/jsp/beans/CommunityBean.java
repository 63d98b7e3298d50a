/*
 * Holds one community datum for a JSP and returns it from getPropertyDecoratedObject;
 * setSourceBean only stores it and puts nothing into the property map.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.PropertyDecorator;

public class CommunityBean extends DynamicBean
    implements PropertyDecorator{

    protected SessionUrlBuilder reqparams; //To build requests
    protected CommunityManagerDatum md;

    public CommunityBean() {}

    public Object getPropertyDecoratedObject(){
        return md;
    }

    public void setSourceBean(CommunityManagerDatum md) throws Exception{
        this.md = md;
    }
}
