/*
 * Returns an error message if an enabled messenger connector's port cannot be bound, checking
 * plain (default 5222) then SSL (default 5223). It returns null when the messenger is off or both
 * ports are free, and the messenger and each connector default to on.
 */
package com.welrelor.freedom.startupcheck;

import com.welrelor.freedom.api.ConfigSerializer;
import com.welrelor.util.ConfigProperties;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Checks that the messenger ports are not in use.
 */
public class MessengerPortCheck implements ConfigSerializer {
	public String serializeConfig(ConfigProperties config) throws Exception {
		if (config.getBooleanDefault("Messenger.use", true)) {
			if (config.getBooleanDefault("Messenger.PlainConnector.use", true)) {
				int port = config.getInt("Messenger.PlainConnector.port", 5222);
				if (!isPortFree(port))
					return "The XMMP plain port for the messenger (" + port
							+ ") is in use by another application.";
			}
			if (config.getBooleanDefault("Messenger.SSLConnector.use", true)) {
				int port = config.getInt("Messenger.SSLConnector.port", 5223);
				if (!isPortFree(port))
					return "The XMMP SSL port for the messenger (" + port
							+ ") is in use by another application.";
			}
		}
		return null;
	}

	/**
	 * Tries to bind the port on all local addresses and closes the socket at once. Any failure
	 * counts as busy, and the answer holds only at the time of the check.
	 */
	static boolean isPortFree(int port) {
		boolean result = false;
		ServerSocket s = null;
		try {
			s = new ServerSocket(port);
			result = true;
		} catch (Throwable t) {
		} finally {
			if (s != null)
				try {
					s.close();
				} catch (IOException e) {
				}
		}
		return result;
	}
}
