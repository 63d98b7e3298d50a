package com.welrelor.mail.crypto;

import com.welrelor.crypto.ValidationState;

import java.util.Collection;

/**
 * The outcome of checking a message's signature (the older version's VerifyResult): a status
 * of ValidationState and the signers' certificates.
 */
public class ConfigFlags extends ValidationState {

    public Collection signers;

    public ConfigFlags(int status) {
        super(status);
    }
}
