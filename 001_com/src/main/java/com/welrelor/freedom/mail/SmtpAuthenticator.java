/*
 * Answers JavaMail's authentication request with the daemon's username and password, read at each
 * call so that updates from propertiesUpdated take effect.
 */
package com.welrelor.freedom.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class SmtpAuthenticator extends Authenticator{
    
    private final SmtpDaemon daemon;
    
    SmtpAuthenticator(SmtpDaemon daemon){
        this.daemon = daemon;
    }
    
    protected PasswordAuthentication getPasswordAuthentication(){
        return new PasswordAuthentication(daemon.username, daemon.password);
    }
    
}
