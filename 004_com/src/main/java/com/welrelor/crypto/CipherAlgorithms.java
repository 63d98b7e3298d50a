package com.welrelor.crypto;

import com.welrelor.mail.crypto.SmimeSetup;

import java.security.KeyPair;

/**
 * The shared key pair generator, certificate factory and random source of the certificate and
 * PGP code (SmimeSetup of the older version), and a new key pair from them.
 */
public class CipherAlgorithms extends SmimeSetup {

    public static KeyPair generateKeyPair() {
        return keyPairGenerator.generateKeyPair();
    }
}
