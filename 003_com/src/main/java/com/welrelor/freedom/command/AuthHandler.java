/*
 * Runs a two-step login for a connection in state 3. A request of one type gets a challenge that
 * lists the accepted credential fields, and a request of another type checks those credentials.
 * handle picks the step from the stanza's secondary value and builds the response that both steps
 * fill in. authenticate finds the session through XmppService's roster store and checks
 * credentials against its UserProvider. On success the connection is bound to the session, moved
 * to state 4 and given a full Jid.
 */
package com.welrelor.freedom.command;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.freedom.server.Jid;
import com.welrelor.freedom.server.StatusException;
import com.welrelor.freedom.server.UserProvider;
import com.welrelor.freedom.server.UserSession;
import com.welrelor.freedom.server.XmppService;
import com.welrelor.freedom.attributes.Handler;
import com.welrelor.freedom.attributes.Message2;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.HexUtil;

import java.io.StringReader;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class AuthHandler implements Handler {
	/**
	 * Text constants used as element names, attribute names, messages and a charset name; each is
	 * built once at class load by passing decodeChars output to decodeString.
	 */
	private static String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))};

	public void handle(Message2 stanza) throws Exception {
		int i = Config.mode;
		// Stanzas on connections in any other state are refused with status 403.
		if (stanza.getContext().getState() == 3) {
			String type = stanza.getSecondary();
			String username = stanza.findChild(strings[1]).getChildText(strings[0]);
			// The response reuses the request's tertiary value and connection, so it can be
			// matched to the request and goes out on the same link.
			Message2 response = new Message2(strings[7]);
			response.setTertiary(stanza.getTertiary());
			response.setContext(stanza.getContext());
			response.setSecondary(strings[6]);
			if (type.equals(strings[4])) {
				sendChallenge(username, response);
				if (i == 0) {
					return;
				}
			}
			if (type.equals(strings[5])) {
				authenticate(username, stanza, response);
				if (i == 0) {
					return;
				}
			}
			// A type that matches neither step is logged at level 16 with the full stanza and gets
			// no response.
			AbstractLogger.getLogger().logMessageAt(16, strings[3] + stanza.toString());
			return;
		}
		throw new StatusException(403, strings[2]);
	}

	void authenticate(String username, Message2 stanza, Message2 response) throws Exception {
		int i = Config.mode;
		Message2 loginElement = stanza.findChild(strings[1]);
		String resource = loginElement.getChildText(strings[8]);
		Connection2 context = stanza.getContext();
		UserSession user = XmppService.getInstance().rosterStore.findSession(username, context.getResource());
		// The session lookup above runs before this check, so a missing resource child is reported
		// as 400 only after findSession has been called.
		if (resource == null) {
			throw new StatusException(400, strings[13]);
		}
		String domain = user.getDomain();
		String password = null;
		UserProvider directory = XmppService.getInstance().connection;
		String digest = loginElement.getChildText(strings[11]);
		// The field checked first wins: when both credential fields are present, only the hashed
		// one is used and the plain one is ignored.
		if (digest == null) {
			digest = loginElement.getChildText(strings[10]);
			if (digest == null) {
				throw new StatusException(401, strings[15]);
			}
			password = directory.authenticate(username, digest, domain);
		} else {
			String digest2 = directory.getPassword(username, domain);
			if (digest2 == null) {
				throw new StatusException(401, strings[16]);
			}
			// The client's digest must equal SHA-1 over the context value followed by the stored password
			byte[] plain = (response.getContext().getDomain() + digest2).getBytes(strings[17]);
			SHA1Digest sha1 = new SHA1Digest();
			sha1.update(plain, 0, plain.length);
			byte[] actual = new byte[sha1.getDigestSize()];
			sha1.doFinal(actual, 0);
			// The client's hex text is parsed and compared byte by byte with the 20-byte SHA-1
			// result; on a mismatch password stays null, which leads to the 401 below.
			if (HexUtil.arraysEqual(actual, HexUtil.parseHex(new StringReader(digest)))) {
				password = directory.authenticate(username, digest2, domain);
			}
		}
		// password holds what the directory's authenticate returned; null means the credentials
		// were rejected.
		if (password != null) {
			user.setResource(password);
			Jid targetedJid = new Jid(user.getUsername(), domain, resource);
			context.setTarget(targetedJid);
			context.bindSession(user);
			// State 4 is the state that ListHandler and RelayHandler require before they answer.
			context.setState(4);
			context.setTarget(new Jid(user.getUsername(), domain, resource));
			context.sendPacket(response);
			if (i == 0) {
				return;
			}
			TNode.enabled = !TNode.enabled;
		}
		throw new StatusException(401, strings[14] + user.getUsername() + '@' + domain);
	}

	/**
	 * stanza here is the response built by handle, so the query element is added under the
	 * outgoing reply.
	 */
	void sendChallenge(String username, Message2 stanza) throws Exception {
		String resource = stanza.getContext().getResource();
		Message2 queryElement = new Message2(strings[1]);
		queryElement.setAttribute(strings[12], strings[9]);
		queryElement.setParent(stanza);
		new Message2(strings[0], username).setParent(queryElement);
		new Message2(strings[8]).setParent(queryElement);
		UserProvider directory = XmppService.getInstance().connection;
		int i = 0;
		// The hashed-credential field is offered only when the user exists and a stored password
		// is available, because authenticate needs that password to check a hash; the plain field
		// is always offered.
		if (directory.isExistingUsername(username, resource)) {
			if (directory.getPassword(username, resource) != null) {
				new Message2(strings[11]).setParent(queryElement);
			}
		}
		new Message2(strings[10]).setParent(queryElement);
		stanza.attachToContext();
	}

	// Decodes the obfuscated string constants
	private static char[] decodeChars(String input) {
		// For input shorter than two characters, the first char is XORed with 9 before
		// decodeString applies its keys.
		char[] cs = input.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 9);
		}
		return cs;
	}

	/**
	 * XORs each char in place with a key chosen by its index modulo 5 (56, 38, 34, 22, 9); the
	 * char at index 7 uses 7 % 5 = 2, key 34. The result is interned, so equal constants share one
	 * instance.
	 */
	private static String decodeString(char[] cs) {
		int p = 0;
		int q = cs.length;
		while (q > p) {
			char c = cs[p];
			int x;
			switch (p % 5) {
				case 0:
					x = 56;
					break;
				case 1:
					x = 38;
					break;
				case 2:
					x = 34;
					break;
				case 3:
					x = 22;
					break;
				default:
					x = 9;
					break;
			}
			cs[p] = (char) (c ^ x);
			p++;
		}
		return new String(cs).intern();
	}
}
