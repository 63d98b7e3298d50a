/*
 * Accepts inbound mail connections and hands each accepted socket to a MailQueue as a SocketEntry.
 * The protected constructor loads configuration into fields: address filters, limits, timeouts and
 * flags. The public constructor then binds a server socket and builds an SSL socket factory from a
 * keystore file. run loops on accept until stop4 sets stopping, refusing blocked addresses and
 * connections that arrive while the queue is overloaded. Static per-host counters, shared by every
 * listener, back checkRateLimit and resetRateLimit and are emptied by the two clear methods.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.MailQueue;
import com.welrelor.mail.delivery.io.CrlfPrintWriter;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.AddressFilter;
import com.welrelor.util.HostMatcher;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.Log;
import com.welrelor.util.SslUtil;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLSocketFactory;

public class MailListener extends Pop3Worker {

  /**
   * Bound by the public constructor or a subclass; closing it in stop4 makes accept throw so that
   * run can leave its loop.
   */
  ServerSocket serverSocket;
  MailServerHost handler;
  // the server, as the sessions read it
  MailServer mailServer;
  /**
   * Filled by loadConfig: allowRules from local addresses plus configured entries, relayRules and
   * blockRules from their own subkey groups; run consults only blockRules.
   */
  AddressFilter[] allowRules;
  AddressFilter[] relayRules;
  AddressFilter[] blockRules;

  /**
   * Addresses this socket is listening on.
   */
  String[] bindAddresses;

  /**
   * Queue that receives accepted sockets; only the public constructor or a subclass sets it, so it
   * is null after the protected constructor alone.
   */
  protected MailQueue server;

  boolean checkHostnames;
  boolean logEnabled;
  /**
   * Volatile so that a stop4 call from another thread is seen by the accept loop in run.
   */
  volatile boolean stopping;
  int port;
  /**
   * Maximum load; negative configured values are stored as 0.
   */
  long maxLoad;
  /**
   * When enabled, the store directory is created while loading the configuration.
   */
  boolean storeEnabled;
  File storeDir;
  boolean verboseLog;
  long maxMessageSize;
  long idleTimeout;
  /**
   * Socket timeout in milliseconds
   */
  int socketTimeoutMs;
  boolean requireAuth;
  boolean allowRelay;
  boolean dnsCheck;
  boolean ignoreErrors;
  boolean trustProxy;
  int maxQueue;
  boolean logTraffic;
  /**
   * Static, so counts are shared by all listeners; keyed by remote host and holding Counter
   * objects that getCounter creates on first use.
   */
  static Hashtable senderCounters = new Hashtable();
  static Hashtable hostCounters = new Hashtable();
  /**
   * Static limits read by checkRateLimit; each loadConfig call overwrites them for every listener,
   * so the last listener configured wins, and a value of 0 or less disables that check.
   */
  private static int hostLimit;
  private static int senderLimit;
  boolean strictMode;
  SSLSocketFactory sslFactory;
  int maxThreads;

  /**
   * Called from the protected constructor, so subclasses have the same rules and flags loaded
   * before they bind their own socket.
   */
  void loadConfig(TypedProperties config) throws Exception{

    boolean __break = MailServer.breakLoops;

    ArrayList allowList = new ArrayList();

    /* Local addresses are allowed when enabled. */
    if (config.isTrueOrDefault(strings[26], true)) {
      String[] localAddresses = IpAddresses.getLocalAddresses();
      for (int i = 0; i < localAddresses.length; i++) {
        allowList.add(new HostMatcher(localAddresses[i]));
        if(__break) {
          TNode.flag = !TNode.flag;
          break;
        }
      }
    }

    /*Adding allowed addresses to the host matcher.*/
    Enumeration allowedAddressesEnum = config.subKeys(strings[34]);
    // For each subkey under the prefix, the full key is the prefix plus the subkey, and its value
    // becomes a HostMatcher; the relay and block groups below follow the same pattern.
    while (allowedAddressesEnum.hasMoreElements()) {
      String address = (String) allowedAddressesEnum.nextElement();
      String matcher = config.getProperty(strings[34] + address);
      allowList.add(new HostMatcher(matcher));
      if(__break) break;
    }
    allowRules = (AddressFilter[]) allowList.toArray(new AddressFilter[allowList.size()]);

    ArrayList relayList = new ArrayList();
    Enumeration relayEnum = config.subKeys(strings[24]);
    while (relayEnum.hasMoreElements()) {
      String address = (String) relayEnum.nextElement();
      String matcher = config.getProperty(strings[24] + address);
      relayList.add(new HostMatcher(matcher));
      if(__break) break;
    }
    relayRules = (AddressFilter[]) relayList.toArray(new AddressFilter[relayList.size()]);

    ArrayList blockList = new ArrayList();
    Enumeration blockEnum = config.subKeys(strings[16]);
    while (blockEnum.hasMoreElements()) {
      String address = (String) blockEnum.nextElement();
      String matcher = config.getProperty(strings[16] + address);
      blockList.add(new HostMatcher(matcher));
      if(__break) break;
    }
    blockRules = (AddressFilter[]) blockList.toArray(new AddressFilter[blockList.size()]);

    checkHostnames = config.isTrueOrDefault(strings[12], false);
    logEnabled = config.isTrueOrDefault(strings[17], false);
    maxLoad = config.getLongDefault(strings[32], 0);
    if (maxLoad < 0) {
      maxLoad = 0;
    }

    storeEnabled = config.isTrueOrDefault(strings[18], false);
    if (storeEnabled) {
      // The directory path comes from the shared settings' properties, not from config; mkdirs
      // also creates missing parent directories and leaves an existing directory in place.
      String storeDirStr = settings.getProperties().getString(strings[27]);
      storeDir = new File(storeDirStr);
      storeDir.mkdirs();
    }

    verboseLog = config.isTrueOrDefault(strings[13], false);
    maxMessageSize = config.getLongDefault(strings[28], 0);
    idleTimeout = config.getLongDefault(strings[22], 0);
    strictMode = config.isTrueOrDefault(strings[33], true);
    requireAuth = config.isTrueOrDefault(strings[15], true);
    allowRelay = config.isTrueOrDefault(strings[23], false);
    dnsCheck = config.isTrueOrDefault(strings[19], false);
    ignoreErrors = config.isTrueOrDefault(strings[21], false);
    trustProxy = config.isTrueOrDefault(strings[25], false);
    logTraffic = config.isTrueOrDefault(strings[14], false);
    // Unset counts default to 20 threads and 20 queue entries, and both rate limits to 1000.
    maxThreads = config.getIntDefault(strings[29], 20);
    maxQueue = config.getIntDefault(strings[31], 20);
    hostLimit = config.getIntDefault(strings[20], 1000);
    senderLimit = config.getIntDefault(strings[30], 1000);
    // Configured in seconds and converted, so the default 120 becomes 120000 ms; run applies it to
    // each accepted socket.
    socketTimeoutMs = config.getIntDefault(strings[11], 120) * 1000;

  }

  @Override
  public String threadName(){
    // Subclasses override this to give their thread a different name.
    return strings[10];
  }

  /**
   * Hook for subclasses; empty by default.
   */
  protected void configure(MailQueue sever, MailServer server, TypedProperties config)
      throws Exception {
  }

  /**
   * Shared by every constructor path; it records the host and server and loads configuration,
   * leaving the port, queue and server socket to the caller.
   */
  protected MailListener(MailServer app, TypedProperties config) throws Exception {
    super(app, config);
    handler = app.host;
    mailServer = app;
    loadConfig(config);
  }

  /**
   * Binds a plain ServerSocket with a backlog of 10. With no configured bind address it listens on
   * all interfaces and records every local address; otherwise it listens only on the named
   * address.
   */
  public MailListener(MailQueue server, MailServer app, int port, TypedProperties config) throws Exception {
    this(app, config);
    this.port = port;
    this.server = server;
    String bindAddress = config.getStringChecked(strings[5], false);
    if (bindAddress == null) {
      serverSocket = new ServerSocket(port, 10);
      bindAddresses = IpAddresses.getLocalAddresses();
      if (MailServer.breakLoops) {
        serverSocket = new ServerSocket(port, 10, InetAddress.getByName(bindAddress));
        bindAddresses = new String[]{bindAddress};
      }
    } else {
      serverSocket = new ServerSocket(port, 10, InetAddress.getByName(bindAddress));
      bindAddresses = new String[]{bindAddress};
    }
    // SSL initialization.

    String filename = config.getString(strings[6]);
    FileInputStream keystore = new FileInputStream(filename);
    if (keystore == null){
      throw new Exception(strings[7]+filename);
    }
    // When no password is configured, a default from the string table is used; the keystore stream
    // is closed only after the factory has been built from it.
    String password = config.getStringDefault(strings[9], strings[8]);
    sslFactory = SslUtil.createSocketFactory(keystore, password);
    keystore.close();

  }

  /**
   * Each accepted socket goes through three steps in order: block rules, then a queue load check,
   * then a timeout and enqueue. Any Throwable, including the one raised when stop4 closes the
   * socket, is caught so the loop goes on, and it is logged only when not stopping.
   */
  public void run() {

    boolean __break = MailServer.breakLoops;

    while (!stopping) {
      try {

        Socket socket = serverSocket.accept();
        boolean enableHandler = true;
        InetAddress remoteAddr = socket.getInetAddress();
        // Stops at the first matching block rule; the refused client receives two lines built from
        // the host name and its own address before the socket is closed, and write errors are
        // ignored.
        for (int i = 0; enableHandler && i < blockRules.length; i++) {
          if (blockRules[i].accepts(remoteAddr)) {
            enableHandler = false;
            try {
              PrintWriter writer = new CrlfPrintWriter(socket.getOutputStream(), true);
              writer.println(strings[40] + settings.hostName + strings[35]);
              settings.logDebug(150, strings[37] + remoteAddr + strings[38]);
              writer.println(strings[36] + remoteAddr + strings[39]);
              socket.close();
            } catch (Throwable ignored) {
              // don't really care when a remote socket error happens
            }
          }
          if(__break) break;
        }
        // Only reached for sockets that passed the block rules. The limit is the shared settings'
        // maxThreads, not this listener's field: with it at 20, connections are refused once 21
        // entries are pending.
        if (enableHandler && server.pendingCount() > settings.maxThreads) {
          enableHandler = false;
          try {
            PrintWriter writer = new CrlfPrintWriter(socket.getOutputStream(), true);
            writer.println(strings[40] + settings.hostName + strings[35]);
            socket.close();
          } catch (Throwable ignored) {
            // don't really care when a remote socket error happens
          }
        }
        if (enableHandler) {
          socket.setSoTimeout(socketTimeoutMs);
          // From here the queue owns the socket; this loop keeps no reference to it.
          SocketEntry handler = new SocketEntry(this, socket, false);
          server.enqueue(handler);
        }

      } catch (Throwable t) {
        if (!stopping) {
          AbstractLogger.getInstance().logErrorAt(0,t);
        }
      }
    }

  }

  /**
   * Creates and stores a new counter on first request for a value, so callers never receive null.
   */
  private static Counter getCounter(Hashtable counters, String value) {
    Counter r = (Counter) counters.get(value);
    if (r == null) {
      r = new Counter();
      counters.put(value, r);
    }
    return r;

  }

  /**
   * Returns a refusal message when a counter for the host is over its limit,
   * otherwise null.
   */
  public static String checkRateLimit(String remoteHost) {
    // The sender limit is checked before the host limit, and only one refusal message is returned.
    // Both tables are keyed by the same remoteHost, and checking creates counters for hosts not
    // seen before.
    String result = null;
    if (senderLimit > 0 && !getCounter(senderCounters, remoteHost).isBelow(senderLimit)) {
      Log.logLevel(3, strings[3] + remoteHost + strings[4]);
      result = strings[1];
    } else if (hostLimit > 0 && !getCounter(hostCounters, remoteHost).isBelow(hostLimit)) {
      Log.logLevel(3, strings[3] + remoteHost + strings[2]);
      result = strings[0];
    }
    return result;

  }

  /**
   * Records one more use for the host by incrementing both its sender and host counters; the
   * counts only go back to zero through the clear methods.
   */
  public static void resetRateLimit(String remoteHost) {
    getCounter(senderCounters, remoteHost).increment();
    getCounter(hostCounters, remoteHost).increment();

  }

  /**
   * Stops the queue and closes the listening socket.
   */
  public void stop4() {
    // stopping is set first so that the exception run gets from the closed socket is not logged;
    // the queue is shut down before the socket closes.
    stopping = true;
    server.shutdown();
    try {
      serverSocket.close();
    } catch (Exception x) {
      AbstractLogger.getInstance().logErrorAt(0,x);
    }

  }

  /**
   * Empties every host's count at once, for all listeners, since the table is static.
   */
  public static void clearHostCounters() {
    Log.logLevel(150, strings[41]);
    hostCounters.clear();

  }

  public static void clearSenderCounters() {
    Log.logLevel(150, strings[42]);
    senderCounters.clear();

  }

  private static char[]xorChars(String enc){
    char[]result=enc.toCharArray();
    if (result.length<2) result[0]=(char)(result[0]^0xF);
    return result;
  }
  private static String xorString(char[]enc){
    int l=enc.length;
    for (int i=0; i<l; i++){
      int xor=0xF;
      switch (i%5){
        case 0:xor=0x3E;break;
        case 1:xor=0x67;break;
        case 2:xor=0x5D;break;
        case 3:xor=0x2B;break;
        case 4:xor=0xF;break;
      }
      enc[i]=(char)(enc[i] ^ xor);
    }
    return new String(enc).intern()    ;
  }
  private static String[]strings=new String[]{xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars(""))};
}
