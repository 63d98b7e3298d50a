/*
 * Flag wrapper over ConfigFlags; DEFAULT has no bits set.
 */
package com.welrelor.a.a.cert;

import com.welrelor.mail.crypto.ConfigFlags;

public class CertificateKind extends ConfigFlags {
    public CertificateKind(int flags) {
        super(flags);
    }

    public static final CertificateKind DEFAULT = new CertificateKind(0);
}
