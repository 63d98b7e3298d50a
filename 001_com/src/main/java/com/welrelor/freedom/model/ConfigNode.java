/*
 * Named configuration entry that pairs a node name with a string value. The constants are the
 * names that callers use for particular entries; "domain." is a prefix rather than a full name.
 */
package com.welrelor.freedom.model;

public class ConfigNode extends TreeNode
{
    public static final String LOGO_NAME = "Logo";

    public static final String USER_CLASSES_NAME = "userclasses";

    public static final String DOMAIN_PREFIX = "domain.";

    public static final String MAIL_DOMAIN_ALIASES_NAME = "maildomainaliases";

    public static final String MAIL_ALIASES_NAME = "mailaliases";

    public static final String WEB_NAME = "web";

    public static final String CALENDAR_NAME = "calendar";

    public static final String MAIL_NAME = "mail";
    
    public static final String USER_PREF_NAME = "UserPref";
    
    public static final String PREFERENCES_NAME = "Preferences";

    private String value;

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /** The callers read the node's name under this name too. */
    public String getName()
    {
        return getName2();
    }

    /**
     * The value goes through `setValue`, so an override of that setter also sees construction.
     */
    public ConfigNode(String nodeName, String value)
    {
        super(nodeName);
        setValue(value);
    }

}
