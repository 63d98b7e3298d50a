/*
 * Plain holder that pairs a certificate chain with a kind code, one of the three KIND constants.
 */
package com.welrelor.a.a.cert;

public class CertificateInfo {
    public static final int KIND_FIRST = 1;
    public static final int KIND_SECOND = 2;
    public static final int KIND_THIRD = 3;

    public int kind;
    public com.welrelor.a.a.cert.CertificateChain chain;
}
