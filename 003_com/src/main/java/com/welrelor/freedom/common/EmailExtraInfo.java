package com.welrelor.freedom.common;

import com.welrelor.mail.crypto.smime.SMIMEDecryptResult;
import com.welrelor.mail.crypto.smime.SMIMEVerifyResult;

/**
 * What a mail view loads of a message besides its list entry (MailItem.toExtraInfo): the text and
 * HTML bodies, the headers and the results of S/MIME decryption and signature checks.
 */
public class EmailExtraInfo {
    private String body;
    private String htmlBody;
    private String headers;
    private SMIMEDecryptResult smimeDecryptResult;
    private SMIMEVerifyResult smimeVerifyResult;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public SMIMEDecryptResult getSmimeDecryptResult() {
        return smimeDecryptResult;
    }

    public void setSmimeDecryptResult(SMIMEDecryptResult smimeDecryptResult) {
        this.smimeDecryptResult = smimeDecryptResult;
    }

    public SMIMEVerifyResult getSmimeVerifyResult() {
        return smimeVerifyResult;
    }

    public void setSmimeVerifyResult(SMIMEVerifyResult smimeVerifyResult) {
        this.smimeVerifyResult = smimeVerifyResult;
    }
}
