package com.welrelor.mail.delivery;

import com.welrelor.mail.AbstractStore;
import com.welrelor.io.support.NewlinePrintWriter;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.HostNameMatcher;
import com.welrelor.util.InetAddressMatcher;
import com.welrelor.util.NetworkAddresses;
import com.welrelor.util.SslFactories;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.SSLSocketFactory;

class SocketListener extends BackgroundTask {

  ServerSocket serverSocket;
  MailServer owner2;
  InetAddressMatcher[] localHostMatchers;
  InetAddressMatcher[] configuredMatchers;
  InetAddressMatcher[] blockedMatchers;
  String[] listenAddresses;
  protected AbstractStore manager;
  boolean requireTls;
  boolean verbose;
  boolean stopping;
  int port;
  long idleTimeout;
  boolean useTempDir;
  File tempDir;
  boolean logConnections;
  long connectDelay;
  long interval;
  boolean keepAlive;
  boolean dnsLookup;
  boolean trustProxy;
  boolean spareFlag;
  boolean reservedFlag;
  int maxClients;
  boolean debug;
  boolean tcpNoDelay;
  SSLSocketFactory sslFactory;
  int threadLimit;

  private static String[] strings = {
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")),  xorDecode(xorToChars("")),
    xorDecode(xorToChars("")),  xorDecode(xorToChars("")),
    xorDecode(xorToChars("")),  xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars(""))};

  public String threadName() {
    return strings[6];
  }

  void loadConfig(TypedProperties properties) throws Exception {
    boolean flag = MailContext.debugFlag;
    ArrayList<InetAddressMatcher> arraylist = new ArrayList();
    if (properties.getBooleanDefault(strings[20], true)) {
      String[] arr$ = NetworkAddresses.localAddresses();
      int len$ = arr$.length;
      for (int i$ = 0; i$ < len$; i$++) {
        String s = arr$[i$];
        HostNameMatcher hostnamematcher = new HostNameMatcher(s);
        arraylist.add(hostnamematcher);
        if (flag) {
          break;
        }
      }

    }
    Enumeration<String> enumeration = properties.suffixesWithPrefix(strings[17]);
    do {
      if (!enumeration.hasMoreElements()) {
        break;
      }
      String suffix = enumeration.nextElement();
      String hostName = properties.getProperty(new StringBuffer().append(strings[17]).append(suffix).toString());
      HostNameMatcher hostnamematcher2 = new HostNameMatcher(hostName);
      arraylist.add(hostnamematcher2);
      if (flag) {
        break;
      }
    } while (true);
    localHostMatchers = (InetAddressMatcher[]) arraylist.toArray(new InetAddressMatcher[arraylist.size()]);
    ArrayList<HostNameMatcher> arraylist1 = new ArrayList();
    enumeration = properties.suffixesWithPrefix(strings[15]);

    do {
      if (!enumeration.hasMoreElements()) {
        break;
      }
      String suffix = enumeration.nextElement();
      String hostName = properties.getProperty(new StringBuffer().append(strings[15]).append(suffix).toString());
      HostNameMatcher hostnamematcher3 = new HostNameMatcher(hostName);
      arraylist1.add(hostnamematcher3);
      if (flag) {
        break;
      }
    } while (true);
    configuredMatchers = (InetAddressMatcher[]) arraylist1.toArray(new InetAddressMatcher[arraylist1.size()]);
    ArrayList<HostNameMatcher> arraylist2 = new ArrayList();
    enumeration = properties.suffixesWithPrefix(strings[30]);

    do {
      if (!enumeration.hasMoreElements()) {
        break;
      }
      String suffix = enumeration.nextElement();
      String hostName = properties.getProperty(new StringBuffer().append(strings[30]).append(suffix).toString());
      HostNameMatcher hostnamematcher4 = new HostNameMatcher(hostName);
      arraylist2.add(hostnamematcher4);
    } while (true);
    blockedMatchers = (InetAddressMatcher[]) arraylist2.toArray(new InetAddressMatcher[arraylist2.size()]);

    requireTls = properties.getBooleanDefault(strings[14], false);
    verbose = properties.getBooleanDefault(strings[22], false);
    idleTimeout = properties.getLongDefault(strings[29], 0L);
    if (idleTimeout < 0L)
      idleTimeout = 0L;
    useTempDir = properties.getBooleanDefault(strings[25], false);
    if (useTempDir) {
      tempDir = new File(owner.getProperties().getString(strings[24]));
      tempDir.mkdirs();
    }
    logConnections = properties.getBooleanDefault(strings[33], false);
    connectDelay = properties.getLongDefault(strings[13], 0L);
    interval = properties.getLongDefault(strings[18], 0L);
    tcpNoDelay = properties.getBooleanDefault(strings[16], true);
    keepAlive = properties.getBooleanDefault(strings[32], true);
    dnsLookup = properties.getBooleanDefault(strings[23], false);
    properties.getBooleanDefault(strings[19], false);
    properties.getBooleanDefault(strings[21], false);
    properties.getBooleanDefault(strings[28], false);
    debug = properties.getBooleanDefault(strings[27], false);
    threadLimit = properties.getIntDefault(strings[26], 0);
    maxClients = properties.getIntDefault(strings[31], 20);
    if (AbstractLogger.level != 0)
      MailContext.debugFlag = !flag;
  }

  protected void init(AbstractStore store, MailContext mailcontext, TypedProperties properties) throws Exception {

  }

  protected SocketListener(MailContext mailcontext, TypedProperties properties) throws Exception {
    super(mailcontext, properties);
    owner2 = mailcontext.mailHost;
    loadConfig(properties);
  }


  public SocketListener(AbstractStore store, MailContext mailcontext, TypedProperties properties)
    throws Exception {
    this(mailcontext, properties);
    port = properties.getIntDefault(strings[3], 25);
    manager = store;
    String bindAddress = properties.getStringChecked(strings[5], false);
    if (bindAddress == null) {
      serverSocket = new ServerSocket(port, 10);
      listenAddresses = NetworkAddresses.localAddresses();
      if (MailContext.debugFlag) {
        serverSocket = new ServerSocket(port, 10, InetAddress.getByName(bindAddress));
        listenAddresses = new String[1];
        listenAddresses[0] = bindAddress;
      }
    } else {
      serverSocket = new ServerSocket(port, 10, InetAddress.getByName(bindAddress));
      listenAddresses = new String[1];
      listenAddresses[0] = bindAddress;
    }
    String keyStorePath = properties.getString(strings[4]);
    FileInputStream keyStream = new FileInputStream(keyStorePath);
    if (keyStream == null) {
      throw new Exception(new StringBuffer().append(strings[0]).append(keyStorePath).toString());
    }
    String password = properties.getStringDefault(strings[1], strings[2]);
    sslFactory = SslFactories.createSocketFactory(keyStream, password);
    keyStream.close();
  }

  public void run() {
    while (true) {
      try {

        while (true) {
          Socket socket = serverSocket.accept();
          boolean accepted = true;
          InetAddress inetaddress = socket.getInetAddress();
          // refuse connections from blocked addresses
          for (int l = 0; accepted && l < blockedMatchers.length; l++) {
            if (blockedMatchers[l].matches(inetaddress)) {
              accepted = false;
              try {
                OutputStream outputstream = socket.getOutputStream();
                PrintWriter printwriter = new NewlinePrintWriter(outputstream, true);
                String s = strings[12];
                String s5 = owner.hostName;
                s = new StringBuffer().append(s).append(s5).toString();
                s5 = strings[11];
                s = new StringBuffer().append(s).append(s5).toString();
                printwriter.println(s);
                MailContext mailcontext1 = owner;
                s5 = strings[8];
                s = new StringBuffer().append(s5).append(inetaddress).toString();
                s5 = strings[7];
                s = new StringBuffer().append(s).append(s5).toString();
                mailcontext1.logDebug(150, s);
                s5 = strings[10];
                s = new StringBuffer().append(s5).append(inetaddress).toString();
                s5 = strings[9];
                s = new StringBuffer().append(s).append(s5).toString();
                printwriter.println(s);
                socket.close();
              } catch (Throwable throwable) {
              }
            }
          }
          if (accepted && manager.getConnections().count() > owner.maxSize) {
            accepted = false;
            try {
              OutputStream outputstream1 = socket.getOutputStream();
              PrintWriter printwriter2 = new NewlinePrintWriter(outputstream1, true);
              StringBuffer stringbuffer2 = new StringBuffer();
              String s1 = strings[12];
              stringbuffer2 = stringbuffer2.append(s1);
              String s6 = owner.hostName;
              s1 = stringbuffer2.append(s6).toString();
              s6 = strings[11];
              String s2 = new StringBuffer().append(s1).append(s6).toString();
              printwriter2.println(s2);
              socket.close();
            } catch (Throwable throwable1) {
            }
          }
          if (accepted) {
            socket.setSoTimeout(120000);
            SocketHandle handle = new SocketHandle(socket, false);
            manager.addConnection(handle);
          }
        }
      } catch (Throwable throwable2) {
        if (!stopping)
          AbstractLogger.getInstance().logException(0, throwable2);
      }
    }
  }

  public void stop4() {
    stopping = true;
    manager.shutdown();
    try {
      serverSocket.close();
    } catch (Exception e) {
      AbstractLogger.getInstance().logException(0, e);
    }
  }

  // XOR decoding of the string table
  private static char[] xorToChars(String str) {
    char key = 18;
    char[] cstr = str.toCharArray();
    if (cstr.length < 2) {
      cstr[0] = (char) (cstr[0] ^ key);
    }
    return cstr;
  }

  private static String xorDecode(char[] cstr) {
    for (int i = 0, len = cstr.length; i < len; i++) {
      char key = 0;
      switch (i % 5) {
        case 0:
          key = '\u005A';
          break;
        case 1:
          key = '\u0005';
          break;
        case 2:
          key = '\u0035';
          break;
        case 3:
          key = '\u0033';
          break;
        default:
          key = '\u0012';
      }
      cstr[i] = (char) (cstr[i] ^ key);
    }
    return new String(cstr).intern();
  }
}
