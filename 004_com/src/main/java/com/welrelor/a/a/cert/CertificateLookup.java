/*
 * Looks up a certificate chain either by a name or by an alias.
 */
package com.welrelor.a.a.cert;

public interface CertificateLookup {
    CertificateChain findChain(String name);

    CertificateChain findChainByAlias(String alias);
}
