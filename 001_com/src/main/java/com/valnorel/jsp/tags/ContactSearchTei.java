/*
 * Declares the two String scripting variables that ContactSearchTag sets, "contactsearch_linknew"
 * and "contactsearch_linkexecute", both new and visible only inside the tag body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ContactSearchTei extends TagExtraInfo implements TeiClasses
{
    /**
     * The trailing comma after the last entry is allowed in a Java array initializer and adds no
     * element.
     */
    static VariableInfo vinfo[] = {
            new VariableInfo(ContactSearchTei.LINK_NEW_SEARCH,String.class.getName(), true,VariableInfo.NESTED),
            new VariableInfo(ContactSearchTei.LINK_EXECUTE_SEARCH,String.class.getName(), true,VariableInfo.NESTED),            
    };
    
    public VariableInfo[] getVariableInfo(TagData td) {
        return vinfo;
    }
    
    static final String LINK_EXECUTE_SEARCH = ContactSearchTei.nameBase+"linkexecute";    
    static final String LINK_NEW_SEARCH = ContactSearchTei.nameBase+"linknew";
    
    private static final String nameBase = "contactsearch_";
}
