/*
 * Carries one mail account check result for admin remote calls: the account id, a message count
 * and the error text, all stored unchanged by the constructor.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

/**
 *
 * For admin remote calls.
 *
 *
 */
public class MailAccountCheckInfo implements Serializable {

    public long id;
    public int messages;
    public String exception;

    public MailAccountCheckInfo(long id, int messages, String exceptionMsg) {
        this.id = id;
        this.messages = messages;
        this.exception = exceptionMsg;
    }
}
