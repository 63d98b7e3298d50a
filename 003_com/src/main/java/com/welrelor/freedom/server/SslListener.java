/*
 * Opens a listening socket, either TLS or plain, on a configured or default port and accepts
 * connections on a daemon thread. The constructor reads the configuration, builds the socket
 * factory and binds, so a port conflict fails at construction. start must be called afterwards to
 * launch the accept thread. Each accepted socket is handed to its own viewCACert thread. For TLS,
 * the key material comes from a configured keystore file or a bundled resource, and any setup
 * failure falls back to the platform's default SSL server socket factory.
 */
package com.welrelor.freedom.server;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

class SslListener implements Runnable{
	Thread t;
	private ServerSocket ss;
	private boolean enabled;
	private boolean secure = true;
	private int port;
	private static String[] messages = {
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars("")),
		unmask(toMaskedChars(""))};

	 /**
	  * The listener is enabled when one flag is true (default true) and another is not set
	  * (default false); a disabled listener binds nothing and reports port -1.
	  */
	 SslListener(TypedProperties config, boolean secure) throws Exception{
		// Assigned first because createSocketFactory reads config.
		this.config = config;
		this.secure = secure;
		enabled = config.isTrueOrDefault(messages[14], true);
		enabled &= !config.isTrueOrDefault(messages[13], false);
		if (enabled){
			String bindAddr = config.getStringChecked(messages[17], false);
			// Defaults to 5223 for TLS and 5222 for plain sockets.
			port = config.getIntDefault(messages[15], secure ? 5223 : 5222);
			ServerSocketFactory ssf = createSocketFactory();
			if (bindAddr != null){
				InetAddress address = InetAddress.getByName(bindAddr);
				// A bind address limits listening to that interface and sets the backlog to 10;
				// without one, every interface and the default backlog are used.
				ss = ssf.createServerSocket(port, 10, address);
			}else{
				ss = ssf.createServerSocket(port);
			}
			// The thread is created here but started only by start, and as a daemon it does not
			// keep the JVM alive.
			t = new Thread(this, messages[16]);
			t.setDaemon(true);
		}else{
			port = -1;
		}
	}

	public int getPort(){
		return port;
	}

	/**
	 * The outer loop logs any error from accept or thread creation and resumes accepting, so run
	 * never returns.
	 */
	public void run(){
		while (true){
			try{
				while (true){
					Socket socket = ss.accept();
					Thread connection = new viewCACert(socket);
					// Connection threads are daemons too, so open connections do not block JVM
					// exit.
					connection.setDaemon(true);
					connection.start();
				}
			}catch(Throwable t){
				AbstractLogger.getInstance().logErrorAt(0, t);
			}
		}
	}

	private ServerSocketFactory createSocketFactory() throws Exception{
		ServerSocketFactory ssf = null;
		if (secure){
			try{
				String keyStoreS = config.getStringChecked(messages[5], false);
				InputStream keyStore;
				String password;
				// Without a configured keystore file, the bundled resource is used.
				if (keyStoreS == null){
					keyStore = getClass().getResourceAsStream(messages[1]);
					if (keyStore == null){
						throw new Exception(messages[3]);
					}
					// The bundled keystore is always opened with the default password, while a
					// configured file may use its own configured password.
					password = messages[7];
				}else{
					password = config.getStringDefault(messages[6], messages[7]);
					File keyStoreF = new File(keyStoreS);
					if (keyStoreF.exists()){
						keyStore = new FileInputStream(keyStoreF);
					}else{
						throw new Exception(messages[0] + keyStoreF.getAbsolutePath());
					}
				}
				char[] passChar = password.toCharArray();
				SSLContext sslc = SSLContext.getInstance(messages[10]);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(messages[9]);
				KeyStore ks = KeyStore.getInstance(messages[8]);
				try {
					ks.load(keyStore,passChar);
				} finally {
					keyStore.close();
				}
				kmf.init(ks, passChar);
				// Null trust managers and a null random source make JSSE use its defaults.
				sslc.init(kmf.getKeyManagers(), null, null);
				ssf = sslc.getServerSocketFactory();
			}catch(Throwable t){
		System.out.println(messages[2] + t.getMessage() + messages[4]);
				ssf = SSLServerSocketFactory.getDefault();
			}
		}else{
			ssf = ServerSocketFactory.getDefault();
		}
		return ssf;
	}

	/**
	 * Does nothing for a disabled listener; otherwise it logs the port, with an extra suffix for
	 * TLS.
	 */
	public void start() {
		if (enabled){
			t.start();
			String listenStart = messages[12]+port;
			if (secure)
				listenStart += messages[11];
			AbstractLogger.getInstance().logMessageAt(15, listenStart);
		}
	}

	public void stop() {
	}
 // First step of decoding a masked string constant.
 private static char[] toMaskedChars(String toMask){
 char[] chars = toMask.toCharArray();
 if (chars.length < 2){
 chars[0] ^= 106;
 }
 return chars;
}
 // Second step: XORs each char with a rotating five-value key.
 private static String unmask(char[] masked){
 int i;
 for (i = 0; masked.length > i; i ++){
 int val;
 switch(i % 5){
 case 0:
 val = 34;
 break;
 case 1:
 val = 88;
 break;
 case 2:
 val = 7;
 break;
 case 3:
 val = 123;
 break;
 default:
 val = 106;
 break;
 }
 masked[i] = (char)(masked[i] ^ val);
 }
 return new String(masked).intern();
}
 /**
  * Set by the constructor and read while building the socket factory.
  */
 TypedProperties config;
}
