package com.welrelor.freedom.accounts;

/**
 * The number of accounts the installed licence allows: the maxusers entry of the License settings
 * (0 when the licence names none).
 */
public class AccountLimits {
    public static long maxAccounts = EmbeddedDatabase.getSettings().subset("License").getInt("maxusers", 0);
}
