/*
 * Finds the secret key bundle for a 64-bit OpenPGP key ID.
 */
package com.welrelor.mail.crypto.pgp;

public interface SecretKeyLookup
{
    public SecretKeyBundle findSecretKey(long keyId);
}
