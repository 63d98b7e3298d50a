package com.welrelor.freedom.common;

import java.util.Date;

/** License information to be associated with a user or domain/system.
 */
public class LicenseInfo {

    public boolean licensed;
    public String id;
    public Date expiry;
    public Date upgrade;
    public Date premiumSupport;
    public boolean asp;
    public boolean trial;
    public boolean concurrent;
    public String licensee;
    public int maxusers;
    public int requiredUsers;
}
