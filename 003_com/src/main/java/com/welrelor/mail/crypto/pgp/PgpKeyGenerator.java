/*
 * Makes a key pair with the keyPairGenerator inherited from SmimeSetup and wraps it as a
 * SecretKeyBundle, passing userId as that constructor's passPhrase.
 */
package com.welrelor.mail.crypto.pgp;

import com.welrelor.mail.crypto.SmimeSetup;

import java.security.KeyPair;

public class PgpKeyGenerator extends SmimeSetup
{
    //++++++  Static Interface  ++++++

    public static SecretKeyBundle create(String name, String userId) throws Exception
    {
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        return new SecretKeyBundle(
            keyPair.getPublic(), keyPair.getPrivate(), name, userId);
    }
}
