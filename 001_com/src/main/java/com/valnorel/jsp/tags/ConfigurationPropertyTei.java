/*
 * Declares the single String scripting variable "configurationproperty_value" that
 * ConfigurationPropertyTag sets, visible only inside that tag's body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ConfigurationPropertyTei extends TagExtraInfo implements TeiClasses
{
    private VariableInfo vinfo[] = {
            new VariableInfo(VALUE, String.class.getName(), true, VariableInfo.NESTED)
    };
    
    /**
     * Returns the same array whatever attributes the tag uses.
     */
    public VariableInfo[] getVariableInfo(TagData td) {
        return vinfo;
    }

    static final String VALUE = ConfigurationPropertyTei.nameBase+"value";

    private static final String nameBase = "configurationproperty_";
}
