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
		OutboundDelivery.getMailServer(server).deliveryRunner.relayUser,
		OutboundDelivery.getMailServer(server).deliveryRunner.relayPassword);
	}

	private ServerAuthenticator(OutboundDelivery server) {
		this.server=server;
	}
}
