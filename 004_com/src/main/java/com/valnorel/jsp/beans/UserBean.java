/*
 * Exposes a UserDatum to property lookups: setSourceBean stores it and getPropertyDecoratedObject
 * hands the same object back, null until one is set.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.PropertyDecorator;

public
class UserBean extends  DynamicBean implements PropertyDecorator{

    protected SessionUrlBuilder reqparams;
    protected UserDatum md;
    
    public java.lang.Object getPropertyDecoratedObject(  )
    {
            return md;
    }
    
    public void setSourceBean( UserDatum md ) throws java.lang.Exception
    {
            this.md= md;
    }
}
