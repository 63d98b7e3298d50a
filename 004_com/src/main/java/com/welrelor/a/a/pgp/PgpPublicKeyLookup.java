/*
 * Finds a public key bundle by PGP key id.
 */
package com.welrelor.a.a.pgp;

public interface PgpPublicKeyLookup {
    PgpPublicKeyBundle findPublicBundle(long keyId);
}
