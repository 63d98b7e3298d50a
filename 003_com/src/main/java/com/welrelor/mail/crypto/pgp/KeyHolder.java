/*
 * Holds a public key bundle with an int flags field; two mode constants are declared beside them.
 */
package com.welrelor.mail.crypto.pgp;

public class KeyHolder
{
    //++++++  Construction and Data  ++++++

    public static final int MODE_FIRST    = 0x01;
    public static final int MODE_SECOND   = 0x02;

    public PublicKeyBundle bundle;
    public int flags;
}
