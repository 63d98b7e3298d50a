/*
 * Wraps one CommunityManagerDatum for JSP property access: setSourceBean stores it,
 * getPropertyDecoratedObject returns it, and no map entries are added.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;

public class CommunityBean extends DynamicBean
  implements PropertyDecorated
{
	protected SessionUrlEncoder reqparams;
    protected CommunityManagerDatum md;
  
    public Object getPropertyDecoratedObject()
    {
      return this.md;
    }
  
    public void setSourceBean(CommunityManagerDatum aManagerDatum) throws Exception
    {
      this.md = aManagerDatum;
    }
  }
