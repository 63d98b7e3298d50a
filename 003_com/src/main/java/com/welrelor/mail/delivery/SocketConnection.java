/*
 * Pairs a socket with a flag saying whether it uses TLS, and exposes both through read-only
 * accessors.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.Event2;

import java.net.Socket;

class SocketConnection implements Event2 {
	
	private Socket socket;
	private boolean tls;
	
	SocketConnection(Socket socket, boolean tls) {
		this.socket = socket;
		this.tls = tls;
	}
	
	Socket getSocket() { return socket; }
	
	boolean isTls() { return tls; }
	
}
