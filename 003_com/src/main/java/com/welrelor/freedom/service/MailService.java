package com.welrelor.freedom.service;

/**
 * The web-mail service of the newer server (its operations are called through MailService.instance,
 * which is not written yet). Here only what the other services read of it so far: the control-flow
 * flags that they test in their loops and branches; they stay 0.
 */
public class MailService {
    public static int flag;
    public static int controlFlag;
    public static int testing;
    public static int branchMode;
}
