package com.welrelor.freedom.net;

import com.welrelor.freedom.handlers.AuthHandler;
import com.welrelor.freedom.handlers.MessageHandler;
import com.welrelor.freedom.handlers.PresenceHandler;
import com.welrelor.freedom.handlers.PrivateStorageHandler;
import com.welrelor.freedom.handlers.RegisterHandler;
import com.welrelor.freedom.handlers.RosterHandler;
import com.welrelor.freedom.handlers.ServiceUnavailableReplier;
import com.welrelor.freedom.handlers.StreamCloseHandler;
import com.welrelor.freedom.handlers.StreamOpenHandler;
import com.welrelor.freedom.handlers.VersionHandler;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.freedom.xmpphttp.Flags;
import com.welrelor.mail.encoding.Base64Codec;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.FileConfig;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.PayloadCipher;
import com.welrelor.util.Version;
import app.common.WaitQueue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;

public class XmppEngine {
  public static final String VERSION = "1.3";
  public static final int LEVEL_TRACE = 18;
  public static final int LEVEL_DEBUG = 17;
  public static final int LEVEL_ERROR = 16;
  public static final int LEVEL_WARN  = 15;

  public static XmppEngine getInstance() {
    return instance;
  }

  //-------------------------------------------------------------------------------------

  public static void main(String[] args) {
    try {
      LeveledLogger.getInstance().resetLevel(-1);
      FileConfig config = new FileConfig(args);
      System.out.println(" initialized.");
      XmppEngine xmppEngine = new XmppEngine(new TestUserProvider(), config);
      xmppEngine.start();

      BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
      String line;
      while ((line = stdin.readLine()) != null)
        xmppEngine.sendToDomain("a", "localhost", "headline", line + '\n' + line, "code");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  //-------------------------------------------------------------------------------------

  /**
   The last constructed engine, returned by getInstance().
   */
  private static XmppEngine instance;

  /**
   Buffers sizes for inbound and outbound packets
   */
  static final int BUFFER_SIZE = 512;

  /**
   The stanza queue which the PacketProcessor
   object will be listening to.
   */
  public WaitQueue stanzaQueue = new WaitQueue();

  /**
   The thread running the PacketProcessor. It is started by start().
   */
  private Thread processorThread;

  /**
   the user provider
   */
  public UserProvider eventHandler;

  /**
   the thingy where to store registered and logged users
   */
  public UserRegistry userRegistry;

  /**
   * Returns an iterator that enumerates the usernames of the currently
   * active users on this server for a given domain.
   * @param domain domain to query the list for (never <code>null</code>)
   * @return an iterator enumerating usernames
   * @see com.welrelor.freedom.net.UserSession
   */
  public Iterator iterateUsers(String domain) {
    return new UsernameIterator(this, userRegistry.getUsers(domain), null);
  }

  /**
   Returns whether or not a user of the given username/domain
   is currently logged to this server.
   @param username the username to look for (never <code>null</code>)
   @param domain the domain for the user (never <code>null</code>)
   @return <code>true</code> iff this user session is currently connected to this server
   @see UserRegistry*/
  public boolean hasUser(String username, String domain) {
    return userRegistry.hasUser(username, domain);
  }

  /**
   * Notifies the user provider of a change of a user's presence.
   * @param userId Username of the user
   * @param domain Domain of the user (never <code>null</code>)
   * @param presenceDelta <code>true</code> if the user became available,
   * <code>false</code> if unavailable
   */
  public void firePresence(String userId , String domain , boolean presenceDelta) {
    getEventHandler().eventUserPresence(userId, domain, presenceDelta);
  }

  //-------------------------------------------------------------------------------------

  public static String getVersion() {
    return VERSION;
  }

  /**
   Encrypts the password with a key built from session id, username and realm
   @param password the user's clear password
   @param sessionId the session identifier
   @param username the username
   @param realm the user's realm
   @return the encrypted password, base64-encoded.
   @exception Exception if encoding or encryption fails
   */
  public String computeDigest(String password, String sessionId, String username, String realm) throws Exception {
    StringBuffer keyBuf = new StringBuffer();
    keyBuf.append(sessionId);
    keyBuf.append(username);
    keyBuf.append(realm);

    byte[] key = keyBuf.toString().getBytes("UTF-8");

    //Pad the key with zeroes
    if (key.length < 24) {
      byte[] padKey = new byte[24];
      System.arraycopy(key, 0, padKey, 0, key.length);
      key = padKey;
    }

    //Compute the stuff
    return Base64Codec.encode(PayloadCipher.encrypt(password.getBytes("UTF-8"), key));
  }

  //-------------------------------------------------------------------------------------

  /**
   * Sends a message to the best connection of a user session.
   * @param to recipient session
   * @param nickname sender, put in the "from" attribute
   * @param kind message type
   * @param text body text
   * @param structuredData additional element added to the message, or <code>null</code>
   * @exception StreamException if sending fails
   */
  private void sendMessageTo(UserSession to, String nickname, String kind, String text, XmlElement structuredData) throws StreamException {
    ClientConnection connection = to.bestConnection;
    XmlElement stanza = new XmlElement("message");

    stanza.setType(kind);
    stanza.setAttribute("from", nickname);
    stanza.setAttribute("to", connection.getJid().toString());
    stanza.addChild(new XmlElement("body", text));
    if (structuredData != null)
      stanza.addChild(structuredData);
    connection.sendStanza(stanza);
  }

  /**
  * Send message to a connected user.
  * @param function username of the recipient
  * @param to domain of the recipient
  * @param from sender
  * @param kind message kind
  * @param text message text
  * @param structuredData additional element added to the message, or <code>null</code>
  * @exception StreamException if that user is not signed into this server
  */
  private void deliverToUser(String function, String to, String from, String kind, String text, XmlElement structuredData) throws StreamException {
    sendMessageTo(userRegistry.requireUser(function, to), from, kind, text, structuredData);
  }

  /**
   Deliver to all active users on some domain
   @param function sender name; the domain alone is used if <code>null</code>
   @param domain target domain
   @param kind message kind
   @param text message text
   @param structuredData additional element added to the message, or <code>null</code>
  */
  private void deliverToDomain(String function, String domain, String kind, String text, XmlElement structuredData) throws StreamException {
    RuntimeException failure = null;
    Iterator iter = userRegistry.getUsers(domain);
    while (iter.hasNext()) {
      UserSession to = (UserSession) iter.next();
      String nickname;
      if (function != null)
        nickname = function + '@' + domain;
      else
        nickname = domain;
      try {
        sendMessageTo(to, nickname, kind, text, structuredData);
      } catch (RuntimeException e) {
        LeveledLogger.getInstance().log(XmppEngine.LEVEL_ERROR, e);
        failure = e;
      }
    }
    if (failure != null)
      throw failure;
  }

  /**
   Send a message to a connected user, from <code>function@domain</code>.
   @param function sender name
   @param to recipient's username
   @param domain recipient's domain
   @param subject message kind
   @param text message text
   @return <i>false</i> if an error occurred during delivery,
        <i>true</i> if the message was sent.
   */
  public boolean sendHeadline(String function, String to, String domain, String subject, String text) {
    try {
      deliverToUser(to, domain, function + '@' + domain, subject, text, null);
      return true;
    } catch (StreamException e) {
      LeveledLogger.getInstance().log(XmppEngine.LEVEL_ERROR, e);
      return false;
    }
  }

  /**
   * Send message to all users of a domain, or of all domains.
   * @param function sender name, or <code>null</code>
   * @param to target domain, or <code>null</code> for all domains
   * @param kind message kind
   * @param text message text
   * @param structured additional element added to the message, or <code>null</code>
   * @return <i>false</i> if an error occurred during delivery,
   *           <i>true</i> if the message was sent.
   */
  private boolean deliver(String function, String to, String kind, String text, XmlElement structured) {
    try {
      if (to == null) {
        boolean sent = true;
        Iterator domains = userRegistry.getDomains();
        while (domains.hasNext()) {
          try {
            deliverToDomain(function, (String) domains.next(), kind, text, structured);
          } catch (RuntimeException e) {
            sent = false;
          }
        }
        return sent;
      } else
        deliverToDomain(function, to, kind, text, structured);
      return true;
    } catch (StreamException ignore) {
      return false;
    }
  }

  /* Builds the system code element, or null if no code is given */
  private XmlElement buildSystemCodeStanza(String code) {
    XmlElement structured;
    if (code != null) {
      structured = new XmlElement("desknowsystemcode", code);
      structured.setNamespace("http://www.messenger.example/messengernamespace");
    } else
      structured = null;
    return structured;
  }

  public UserProvider getEventHandler() {
    return eventHandler;
  }

  /**
   * Send message to all users of a domain, or of all domains.
   * @param function sender name, or <code>null</code>
   * @param to target domain, or <code>null</code> for all domains
   * @param kind message kind
   * @param text message text
   * @return <i>false</i> if an error occurred during delivery,
   *           <i>true</i> if the message was sent.
   */
  public boolean sendMessage(String function, String to, String kind, String text) {
    return deliver(function, to, kind, text, null);
  }

  /**
   * Send message with added system code information to all users
   * of a domain, or of all domains.
   * @param to target domain, or <code>null</code> for all domains
   * @param kind message kind
   * @param text message text
   * @param code system code, or <code>null</code>
   * @return <i>false</i> if an error occurred during delivery,
   *           <i>true</i> if the message was sent.
   * @see #deliver(String, String, String, String, XmlElement)
   */
  public boolean sendCodedMessage(String to, String kind, String text, String code) {
    return deliver(null, to, kind, text, buildSystemCodeStanza(code));
  }

  /**
   * Send message with added system code information to the user
   * <i>function</i> of given domain, sent from the domain.
   * @param function recipient's username
   * @param domain recipient's domain
   * @param kind message kind
   * @param text message text
   * @param code system code, or <code>null</code>
   * @return <i>false</i> if an error occurred during delivery,
   *           <i>true</i> if the message was sent.
   */
  public boolean sendToDomain(String function, String domain, String kind, String text, String code) {
    try {
      deliverToUser(function, domain, domain, kind, text, buildSystemCodeStanza(code));
      return true;
    } catch (StreamException e) {
      LeveledLogger.getInstance().log(XmppEngine.LEVEL_ERROR, e);
      return false;
    }
  }

  //-------------------------------------------------------------------------------------
  /**
   * Listening connectors
   */
  private NioConnector nioConnector;
  private BlockingConnector sslConnector;
  private BlockingConnector plainConnector;

  /**
   Returns the plain port upon which this server is listening,
   or <code>-1</code> if there is none.
   @see #getSslPort
   */
  public int getPort() {
    if (nioConnector != null)
      return nioConnector.getPort();
    if (plainConnector != null)
      return plainConnector.getPort();
    return -1;
  }

  /**
   Returns the encrypted port this server is listening on,
   or <code>-1</code> if there is none.
   @see #getPort
   */
  public int getSslPort() {
    if (sslConnector == null)
      return -1;
    return sslConnector.getPort();
  }

  /**
   Shutdown the Engine
   */
  public void stop() {
    processorThread.interrupt();
    if (nioConnector != null)
      nioConnector.stop();
    if (sslConnector != null)
      sslConnector.stop();
    if (plainConnector != null)
      plainConnector.stop();
  }

  /**
   Start the Engine
   */
  public void start() throws Exception {
    processorThread.start();
    if (nioConnector != null)
      nioConnector.start();
    if (sslConnector != null)
      sslConnector.start();
    if (plainConnector != null)
      plainConnector.start();
    LeveledLogger.getInstance().log(1, "Relay XMPP Engine " + getVersion() + " started.");
  }

  //-------------------------------------------------------------------------------------

  /**
   Initializes and constructs the XMPP engine
   @param userProvider implementation of callbacks for the Engine
   @param config configuration of the connectors */
  public XmppEngine(UserProvider userProvider, ConfigProperties config)
  throws Exception {
    userRegistry = new UserRegistry();
    {
      String verString = System.getProperty("java.version");
      Version engineVersion = new Version(verString);
      if (engineVersion.compareWith(1, 3, 1, 0) < 0)
        throw new Exception("Java version (" + verString + ") too old. 1.3.1 or greater is required.");
      try {
        Class.forName("javax.net.ServerSocketFactory");
      } catch (ClassNotFoundException e1) {
        throw new Exception("javax.net library not present. Please install Java Secure Socket Extension (JSSE) or upgrade to the latest JDK");
      }
    }
    eventHandler = userProvider;
    instance = this;

    PacketProcessor packetProcessor = new PacketProcessor(stanzaQueue);
    packetProcessor.addHandler("stream:stream", new StreamOpenHandler());
    packetProcessor.addHandler("/stream:stream", new StreamCloseHandler());
    packetProcessor.addHandler("message", new MessageHandler());
    packetProcessor.addHandler("presence", new PresenceHandler());
    packetProcessor.addHandler("jabber:iq:register", new RegisterHandler());
    packetProcessor.addHandler("jabber:iq:auth", new AuthHandler());
    packetProcessor.addHandler("jabber:iq:roster", new RosterHandler());
    packetProcessor.addHandler("jabber:iq:private", new PrivateStorageHandler());
    packetProcessor.addHandler("jabber:iq:version", new VersionHandler());
    processorThread = new Thread(packetProcessor, "Jabber Processor");
    processorThread.setDaemon(true);

    // Set up the listeners
    boolean plainConnection = false;
    if (config.getBooleanDefault("WebConnector.use", true)) {
      Flags.enabled = true;
      plainConnection = true;
    }
    if (config.getBooleanDefault("PlainConnector.use", true)) {
      if (config.getBooleanDefault("PlainConnector.NIO", false))
        nioConnector = new NioConnector(config.subset("PlainConnector"));
      else
        plainConnection = true;
    }
    if (plainConnection)
      plainConnector = new BlockingConnector(config.subset("PlainConnector"), false);
    if (config.getBooleanDefault("SSLConnector.use", true))
      sslConnector = new BlockingConnector(config.subset("SSLConnector"), true);
    ServiceUnavailableReplier.sendServiceUnavailable = config.getBooleanDefault("SendErrorStanzaForUnknowExtensions", false);

  }
}
