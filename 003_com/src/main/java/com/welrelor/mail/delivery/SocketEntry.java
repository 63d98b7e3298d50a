package com.welrelor.mail.delivery;

import java.net.Socket;

import com.welrelor.mail.Event2;

/**
 * Entry in the work queue for a retrieved socket.
 *
 * @see ChannelDispatcher
 */
class SocketEntry implements Event2
{
	private Socket socket;
	private boolean secure;
	private MailListener owner;

	SocketEntry(MailListener owner, Socket socket, boolean secure)
	{
		this.owner = owner;
		this.socket = socket;
		this.secure = secure;
	}

	Socket getSocket()
	{
		return this.socket;
	}

	boolean isSecure()
	{
		return this.secure;
	}

	public MailListener getOwner()
	{
		return this.owner;
	}
}
