package com.welrelor.mail.crypto;

/**
 * The shared random source and crypto factories (SmimeSetup) under the name that the newer PGP
 * code reads them by.
 */
public class CryptoSupport extends SmimeSetup {
}
