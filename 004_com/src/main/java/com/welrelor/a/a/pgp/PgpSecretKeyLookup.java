/*
 * Finds a secret key bundle by PGP key id.
 */
package com.welrelor.a.a.pgp;

public interface PgpSecretKeyLookup {
    PgpSecretKeyBundle findSecretBundle(long keyId);
}
