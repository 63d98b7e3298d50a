/*
 * Finds the public key bundle for a 64-bit OpenPGP key ID.
 */
package com.welrelor.mail.crypto.pgp;

public interface PublicKeyLookup
{
    public PublicKeyBundle findPublicKey(long keyId);
}
