/*
 * Makes a key pair with the inherited keyPairGenerator and wraps it as a PgpSecretKeyBundle under
 * the given id, protected by the password.
 */
package com.welrelor.a.a.pgp;

import com.welrelor.crypto.CipherAlgorithms;

import java.security.KeyPair;

public class PgpKeyGenerator extends CipherAlgorithms {
    public static PgpSecretKeyBundle generate(String id, String password) throws Exception {
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        return new PgpSecretKeyBundle(keyPair.getPublic(), keyPair.getPrivate(), id, password);
    }
}
