package com.welrelor.freedom.api;

/**
 * Access to a share was refused. The kind tells why (AbstractShare.checkAccess gives 0,
 * requireAccess 2); FileLocator and SharedLink turn it into their own errors.
 */
public class ServiceFault extends Exception {
    private int kind;

    public ServiceFault(int kind) {
        super("share access refused (" + kind + ")");
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }
}
