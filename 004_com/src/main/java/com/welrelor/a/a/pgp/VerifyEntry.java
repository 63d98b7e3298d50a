/*
 * Result for one checked signature: the signer's key bundle and a STATUS_ code.
 */
package com.welrelor.a.a.pgp;

public class VerifyEntry
{
    public static final int STATUS_VALID = 1;
    public static final int STATUS_INVALID = 2;

    public PgpPublicKeyBundle keyBundle;
    public int status;
}
