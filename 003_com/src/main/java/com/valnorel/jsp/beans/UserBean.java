/*
 * Holds the UserDatum passed to setSourceBean and exposes it through getPropertyDecoratedObject,
 * which returns null until setSourceBean has run.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;

public class UserBean extends DynamicBean implements PropertyDecorated
{
    protected SessionUrlEncoder reqparams;
    protected UserDatum md;

    public UserBean()
    {
        super();
    }

    public Object getPropertyDecoratedObject()
    {
        return md;
    }


    public void setSourceBean(UserDatum user) throws Exception
    {
        this.md = user;
    } 
}
