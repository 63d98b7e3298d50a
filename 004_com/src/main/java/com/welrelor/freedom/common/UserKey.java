/*
 * Carries a login name, password, domain id and domain name as public serializable fields; suName
 * and userID are left for callers to set.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class UserKey implements Serializable
{

    public String username, password;
    public long domainId;
    public String domainName;

    public String suName;
    public long userID;

    public UserKey ( String usern, String pwd, long did, String dname )
    {
        this.username = usern;
        this.password = pwd;
        this.domainId = did;
        this.domainName = dname;
    }

}
