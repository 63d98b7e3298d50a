package com.welrelor.mail.daemon;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

//User got here, so provide the username and password
class ServerAuthenticator extends Authenticator {
	//Convenience object reference to the Outbounddelivery
	private final OutboundDelivery server;

	ServerAuthenticator(OutboundDelivery server, AuthConstructorTag tag) {
		this(server);
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(
		MailServer.getInstance().deliveryRunner.forwardUsername,
		MailServer.getInstance().deliveryRunner.forwardPassword);
	}

	private ServerAuthenticator(OutboundDelivery server) {
		this.server=server;
	}
}
