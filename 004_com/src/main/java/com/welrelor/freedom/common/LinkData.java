package com.welrelor.freedom.common;

import java.io.Serializable;

public class LinkData implements Serializable
{
    // if link is to user or group, shareOwner and shareName are null
    // if link is to oransfolder, shareOwner and shareName will be filled in only for this client
    // if link is to file, IDlinkTarget will be non-zero, shareOwner will be null and shareName will only be filled in for this client
    public String shareOwner;
    public String shareName;
    public String linkPassword;
    public long IDlinkTarget;
}
