/*
 * Checks the embedded mail server, when it is enabled, before startup. For each enabled listener
 * (SMTP plain, SMTP SSL, and, if POP3 is enabled, POP3 plain and POP3 SSL) it checks that the bind
 * interface is one of the host's local addresses. It then checks that the port can be bound. The
 * first failure is returned as a message, and null means every check passed.
 */
package com.welrelor.freedom.startupcheck;

import com.welrelor.freedom.api.ConfigSerializer;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.IpAddresses;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Checks the interfaces and ports of the embedded mail server.
 */
public class EmbeddedServerCheck implements ConfigSerializer {
	/**
	 * Checks run in a fixed order and stop at the first problem, so a later conflict is reported
	 * only once earlier ones are gone. The defaults are ports 25, 465, 110 and 995. The plain and
	 * SSL variants default to on, while the server and POP3 as a whole default to off.
	 */
	public String serializeConfig(ConfigProperties config) throws Exception {
		if (config.getBooleanDefault("Mail.EmbeddedServer.use", false)) {
			// The local address list is read once and shared by all four interface checks.
			String[] addrs = IpAddresses.getLocalAddresses();
			if (config.getBooleanDefault(
					"Mail.EmbeddedServer.useSMTPPlain", true)) {
				int port = config.getInt("Mail.EmbeddedServer.SMTPDaemonPort",
						25);
				String ifName = config.getRawString(
						"Mail.EmbeddedServer.SMTPBindInterface", false);
				if (!isInterfaceAvailable(addrs, ifName))
					return "The SMTP interface "
							+ ifName
							+ " is not available on this host. Check/remove the property "
							+ "EmbeddedServer.SMTPBindInterface in the configuration file Mail.cfg";
				if (!isPortAvailable(port, ifName))
					return "The SMTP port (" + port
							+ ") is in use by another application.";
			}
			if (config.getBooleanDefault("Mail.EmbeddedServer.useSMTPSSL", true)) {
				int port = config.getInt(
						"Mail.EmbeddedServer.SMTPSSLDaemonPort", 465);
				String ifName = config.getRawString(
						"Mail.EmbeddedServer.SMTPSSLBindInterface", false);
				if (!isInterfaceAvailable(addrs, ifName))
					return "The SMTP SSL interface "
							+ ifName
							+ " is not available on this host. Check/remove the property "
							+ "EmbeddedServer.SMTPSSLBindInterface in the configuration file Mail.cfg";
				if (!isPortAvailable(
						port,
						config
								.getRawString(
										"Mail.EmbeddedServer.SMTPSSLBindInterface",
										false)))
					return "The SMTP SSL port (" + port
							+ ") is in use by another application.";
			}
			// The POP3 plain and SSL checks are nested here, so neither runs unless usePOP3 is
			// true.
			if (config.getBooleanDefault("Mail.EmbeddedServer.usePOP3", false)) {
				if (config.getBooleanDefault("Mail.EmbeddedServer.usePOP3Plain",
						true)) {
					int port = config.getInt(
							"Mail.EmbeddedServer.POP3DaemonPort", 110);
					String ifName = config.getRawString(
							"Mail.EmbeddedServer.POP3BindInterface", false);
					if (!isInterfaceAvailable(addrs, ifName))
						return "The POP3 interface "
								+ ifName
								+ " is not available on this host. Check/remove the property "
								+ "EmbeddedServer.POP3BindInterface in the configuration file Mail.cfg";
					if (!isPortAvailable(
							port,
							config
									.getRawString(
											"Mail.EmbeddedServer.POP3BindInterface",
											false)))
						return "The POP3 port (" + port
								+ ") is in use by another application.";
				}
				if (config.getBooleanDefault("Mail.EmbeddedServer.usePOP3SSL",
						true)) {
					int port = config.getInt(
							"Mail.EmbeddedServer.POP3SSLDaemonPort", 995);
					String ifName = config.getRawString(
							"Mail.EmbeddedServer.POP3SSLBindInterface", false);
					if (!isInterfaceAvailable(addrs, ifName))
						return "The POP3 SSL interface "
								+ ifName
								+ " is not available on this host. Check/remove the property "
								+ "EmbeddedServer.POP3SSLBindInterface in the configuration file Mail.cfg";
					if (!isPortAvailable(
							port,
							config
									.getRawString(
											"Mail.EmbeddedServer.POP3SSLBindInterface",
											false)))
						return "The POP3 SSL port (" + port
								+ ") is in use by another application.";
				}
			}
		}
		return null;
	}

	/**
	 * Binds a server socket with a backlog of 10 and closes it at once. Success means the port was
	 * free at that moment, not that it stays free.
	 */
	static boolean isPortAvailable(int port, String bindInterface) {
		boolean result = false;
		ServerSocket s = null;
		try {
			// With no interface the socket binds to all local addresses. Otherwise the name is
			// resolved first, and a failed lookup also counts as unavailable.
			if (bindInterface == null)
				s = new ServerSocket(port, 10);
			else
				s = new ServerSocket(port, 10, InetAddress
						.getByName(bindInterface));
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

	static boolean isInterfaceAvailable(String[] addrs, String bindInterface) {
		// A missing or empty interface setting means bind to all addresses, so it always passes.
		// Otherwise it must equal one of addrs exactly, as a string.
		if (bindInterface == null || bindInterface.length() <= 0)
			return true;
		for (int i = 0; i < addrs.length; i++) {
			if (addrs[i].equals(bindInterface))
				return true;
		}
		return false;
	}
}
