/*
 * Public key lookup that returns null for every key ID.
 */
package com.welrelor.mail.crypto;

import com.welrelor.mail.crypto.pgp.PublicKeyBundle;
import com.welrelor.mail.crypto.pgp.PublicKeyLookup;

class NullCertLookup implements PublicKeyLookup {
    public PublicKeyBundle findPublicKey(long keyID) {
        return null;
    }
}
