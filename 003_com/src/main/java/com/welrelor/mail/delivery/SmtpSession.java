/*
 * Runs one SMTP server conversation over an accepted socket, entirely inside the constructor. The
 * constructor picks the listener configuration. runSession then sets up the streams, works out
 * whether the client may relay, sends the greeting and passes each line read to processCommand
 * until it returns false or input ends. Cleanup runs in a finally block whatever the outcome. The
 * command handlers share their state through sessionValues, keyed by the key constants. The
 * handlers enforce sender before recipients and recipients before data, and storeSessionValues
 * resets the transaction while keeping the login and the HELO argument. handleData builds trace
 * headers, spools the message and wakes the delivery queue.
 */
package com.welrelor.mail.delivery;

import com.selsabex.rules.DnsTxtResolver;
import com.selsabex.rules.Lookup;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.mail.MailUtil;
import com.welrelor.util.AddressFilter;
import com.welrelor.mail.delivery.io.CachedHeaders;
import com.welrelor.mail.delivery.io.CrlfPrintWriter;
import com.welrelor.mail.delivery.io.Envelope;
import com.welrelor.mail.delivery.io.LimitExceededException;
import com.welrelor.mail.delivery.io.LimitedInputStream;
import com.welrelor.mail.delivery.io.MailAddress;
import com.welrelor.mail.delivery.io.MimeCodec;
import com.welrelor.mail.delivery.io.SpoolMessage;
import com.welrelor.mail.delivery.io.TransferException;
import com.welrelor.util.Semaphor;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TeeInputStream;
import com.welrelor.util.TeeOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.MailDateFormat;
import javax.net.ssl.SSLSocket;

class SmtpSession {
   /**
    * Keys into sessionValues; their texts are filled in by the static initializer before any
    * session exists.
    */
   public static final String keyHost;
   public static final String keyClient;
   public static final String keyClientIp;
   public static final String keyHeloParam;
   public static final String keyHeloCommand;
   public static final String keySender;
   public static final String keyAuthFailed;
   public static final String keySize;
   public static final String keyRecipients;
   public static final String keySessionId;
   public static final String keyAuthUser;
   public static final char[] emptyChars;
   private Socket clientSocket;
   private DataInputStream clientReader;
   private PrintWriter clientWriter;
   private InetAddress clientAddress;
   private String clientHostName;
   private String clientIp;
   private String sessionId;
   /**
    * Set from the allow rules and possibly cleared again by the relay rules in runSession. It
    * lifts the recipient, list and SPF checks in handleRcptTo, and in handleData it adds the
    * authorized-IP header.
    */
   private boolean relayAllowed;
   private String initialStatus;
   /**
    * Per-session state shared by all handlers. It holds host, client, IP and session id, the HELO
    * command and argument, the sender, the recipient list, the size, the auth user and the
    * auth-failed flag.
    */
   private HashMap sessionValues;
   private Random random;
   /**
    * Copied from config.maxLoad. It is advertised in the EHLO reply, checked against the size
    * parameter of the sender command, and caps the body stream in handleData; 0 or less means no
    * cap.
    */
   private long maxMessageSize;
   private MailListener config;
   private AbstractLogger log;
   private String serverName;
   private boolean secure;
   /**
    * Filled by querySpf and written into the next stored message, then cleared in handleData.
    */
   private String authResultHeader;
   /**
    * Set by querySpf for one class of lookup result and passed to handler.checkRcptTo for every
    * checked recipient.
    */
   private boolean spfTempError;
   /**
    * Raw byte dumps of the connection, opened by initStreams only when tracing is on, closed in
    * the constructor's finally.
    */
   private OutputStream rawInputDump;
   private OutputStream rawOutputDump;
   /**
    * Both caches start at strings[134], which getSpfResult and getListResult treat as not yet
    * computed; any other value, null included, is reused for the rest of the session.
    */
   private String spfResultCache;
   private String listResultCache;
   /**
    * Table of reply, log and header texts indexed by number throughout the class, built by the
    * static initializer.
    */
   private static String[] strings;

   /**
    * All protocol work happens inside this constructor, so it returns only when the session is
    * over. Exceptions from runSession propagate to the caller after the finally block has cleaned
    * up.
    */
   SmtpSession(SocketEntry entry) throws Exception {
      this.initialStatus = strings[132];
      this.sessionValues = new HashMap();
      this.random = new Random();
      this.spfResultCache = strings[134];
      this.listResultCache = strings[134];

      try {
         this.log = AbstractLogger.getInstance();
         this.clientSocket = entry.getSocket();
         this.secure = entry.isSecure();
         // A secure entry uses the remoteDelivery listener and a plain one uses primaryRelay. When
         // MailServer.breakLoops is set, primaryRelay is used in both cases.
         if (this.secure) {
            this.config = MailServer.getInstance().remoteDelivery;
            if (MailServer.breakLoops) {
               this.config = MailServer.getInstance().primaryRelay;
            }
         } else {
            this.config = MailServer.getInstance().primaryRelay;
         }

         // Must be set before runSession, since EHLO, the sender command and DATA all read it.
         this.maxMessageSize = this.config.maxLoad;
         this.runSession();
      } finally {
         // Runs on every exit path, so the handler's resources are released and the socket is
         // closed even when setup or a command throws.
         this.config.handler.releaseResources();
         if (this.clientSocket != null) {
            try {
               this.clientSocket.close();
            } catch (Throwable closeError) {
               AbstractLogger.getInstance().logMessageAt(0, strings[133]);
               AbstractLogger.getInstance().logErrorAt(0, closeError);
            }
         }

         // The dump files may have been reopened after STARTTLS; only the latest pair is still
         // open here, since initStreams closes the older ones.
         StreamUtils.closeQuietly(this.rawInputDump);
         StreamUtils.closeQuietly(this.rawOutputDump);
      }

   }

   /**
    * Builds the reader and writer over a socket. It is called once at start and again after a
    * successful STARTTLS with the SSL socket, which replaces clientSocket.
    */
   private void initStreams(Socket s) throws IOException {
      this.clientSocket = s;
      // A 1024-byte buffer under the DataInputStream so that readLine, which reads byte by byte,
      // does not hit the socket for each byte.
      FilterInputStream in = new BufferedInputStream(this.clientSocket.getInputStream(), 1024);
      File mis;
      // Raw input is copied to a file in config.storeDir only when level 150 logging and
      // storeEnabled are both on. The file name combines strings[120], the thread name, a
      // timestamp and strings[119]. Any earlier dump is closed first so a second call does not
      // leave a file open.
      if (Log.isLevelEnabled(150) && this.config.storeEnabled) {
         mis = new File(this.config.storeDir, strings[120] + Thread.currentThread().getName() + '.' + (new SimpleDateFormat(strings[117])).format(new Date()) + strings[119]);
         StreamUtils.closeQuietly(this.rawInputDump);
         this.rawInputDump = new FileOutputStream(mis);
         in = new TeeInputStream((InputStream)in, this.rawInputDump);
      }

      this.clientReader = new DataInputStream((InputStream)in);
      OutputStream mos = this.clientSocket.getOutputStream();
      if (Log.isLevelEnabled(150) && this.config.storeEnabled) {
         mis = new File(this.config.storeDir, strings[118] + Thread.currentThread().getName() + '.' + (new SimpleDateFormat(strings[117])).format(new Date()) + strings[119]);
         StreamUtils.closeQuietly(this.rawOutputDump);
         this.rawOutputDump = new FileOutputStream(mis);
         mos = new TeeOutputStream(mos, this.rawOutputDump);
      }

      // With level 150 enabled, replies go through LoggingWriter so each reply line is logged;
      // otherwise a plain CrlfPrintWriter is used. Both are built with the same auto-flush flag.
      if (Log.isLevelEnabled(150)) {
         this.clientWriter = new LoggingWriter(this, mos, true);
         if (!MailServer.breakLoops) {
            return;
         }
      }

      this.clientWriter = new CrlfPrintWriter(mos, true);
   }

   private void runSession() {
      boolean breakLoops = MailServer.breakLoops;

      try {
         // The IP is taken before initStreams so that the error message below can name the client
         // even if stream setup fails.
         this.clientAddress = this.clientSocket.getInetAddress();
         this.clientIp = this.clientAddress.getHostAddress();
         this.initStreams(this.clientSocket);
         // A reverse DNS lookup is made only when verboseLog is on. Otherwise the client name is
         // just the IP text, which avoids a lookup delay before the greeting.
         if (this.config.verboseLog) {
            this.clientHostName = this.clientAddress.getHostName();
            if (breakLoops) {
               this.clientHostName = this.clientIp;
            }
         } else {
            this.clientHostName = this.clientIp;
         }

         // Gives a short id in the range 0 to 1023 for the Received header. For example, nextInt
         // returning -2049 gives -2049 % 1024 = -1, and abs gives 1.
         this.sessionId = Math.abs(this.random.nextInt() % 1024) + "";
         int i = 0;

         // The first allow rule that accepts the client address grants relaying.
         while(i < this.config.allowRules.length) {
            if (this.config.allowRules[i].accepts(this.clientAddress)) {
               this.relayAllowed = true;
               if (!breakLoops) {
                  break;
               }
            }

            ++i;
            if (breakLoops) {
               break;
            }
         }

         // Relay rules are checked only after a grant, and a matching relay rule takes the grant
         // back, so these rules act as exclusions from the allow list.
         if (this.relayAllowed) {
            i = 0;

            relayCheck: {
               while(i < this.config.relayRules.length) {
                  if (this.config.relayRules[i].accepts(this.clientAddress)) {
                     this.relayAllowed = false;
                     if (!breakLoops) {
                        break;
                     }
                  }

                  ++i;
                  if (breakLoops) {
                     break relayCheck;
                  }
               }
            }
         }

         // Seeds sessionValues with host, client name, IP and session id, which the greeting, HELO
         // replies and headers read.
         this.storeSessionValues();
      } catch (Throwable e) {
         // Any setup failure is logged and rethrown as a RuntimeException, so the constructor's
         // finally still closes the socket.
         this.config.mailServer.logDebug(149, strings[99] + this.clientHostName + strings[37] + this.clientIp + strings[102] + e.getMessage());
         throw new RuntimeException(strings[99] + this.clientHostName + strings[37] + this.clientIp + strings[102] + e.getMessage());
      }

      // Setup succeeded; from here protocol errors are logged and end in closing the socket rather
      // than being rethrown.
      this.config.mailServer.logDebug(150, strings[103] + this.clientHostName + strings[37] + this.clientIp + "");

      sessionFailed: {
         try {
            try {
               // The handler may refuse the client by IP before the greeting. A non-null message
               // is sent as the only reply, and the greeting and command loop are skipped, so the
               // connection is closed next.
               String msg = this.config.handler.checkSenderIPForImmediateReject(this.clientIp);
               greeting: {
                  if (msg != null) {
                     this.config.mailServer.logDebug(150, strings[115] + this.clientIp + strings[113] + msg);
                     this.clientWriter.println(strings[111] + this.clientIp + strings[106] + msg);
                     if (!breakLoops) {
                        break greeting;
                     }
                  }

                  // Clients not allowed to relay wait config.maxMessageSize seconds before the
                  // greeting; for example 5 gives a 5000 ms sleep, and 0 or less skips it. An
                  // interrupt just ends the wait early.
                  if (!this.relayAllowed) {
                     long seconds = this.config.maxMessageSize;
                     if (seconds > 0L) {
                        try {
                           this.config.mailServer.logDebug(150, strings[116] + seconds + strings[100]);
                           Thread.sleep(seconds * 1000L);
                        } catch (InterruptedException ignored) {
                        }
                     }
                  }

                  // The greeting names the server host and local domain and adds the current time
                  // in RFC 822 form through MailDateFormat.
                  this.clientWriter.println(strings[108] + this.config.mailServer.hostName + strings[109] + this.config.mailServer.localDomain + strings[105] + (new MailDateFormat()).format(new Date()));

                  // readLine returns null at end of input, which makes processCommand return
                  // false; a handler returning true for close also ends the loop.
                  while(this.processCommand(this.clientReader.readLine()) && !breakLoops) {
                  }
               }

               // Normal end of the conversation; the socket is closed again below, which has no
               // further effect.
               this.clientSocket.close();
            } catch (SocketException e) {
               // Each kind of failure is logged at level 150 with its own text, then control jumps
               // past the normal close to the close after the block.
               this.config.mailServer.logException(150, strings[104] + this.clientHostName + strings[112], e);
               break sessionFailed;
            } catch (InterruptedIOException e) {
               this.config.mailServer.logException(150, strings[104] + this.clientHostName + strings[101], e);
               break sessionFailed;
            } catch (IOException e) {
               this.config.mailServer.logException(150, strings[114] + this.clientHostName + "" + e.getMessage(), e);
               break sessionFailed;
            } catch (Throwable e) {
               this.config.mailServer.logException(150, strings[110] + this.clientHostName + "" + e.getMessage(), e);
               break sessionFailed;
            }
         } catch (Throwable e) {
            // Reached only if a handler above throws while logging. The socket is closed before
            // the error is rethrown so it is not left open.
            try {
               this.clientSocket.close();
            } catch (IOException closeError) {
               this.config.mailServer.logDebug(150, strings[107] + closeError.getMessage());
            }

            throw e;
         }

         // Close after a normal end. An IOException here is only logged, because the session is
         // finished either way.
         try {
            this.clientSocket.close();
            return;
         } catch (IOException e) {
            this.config.mailServer.logDebug(150, strings[107] + e.getMessage());
            return;
         }
      }

      // Close after a logged failure; as above, a close error is only logged.
      try {
         this.clientSocket.close();
      } catch (IOException e) {
         this.config.mailServer.logDebug(150, strings[107] + e.getMessage());
      }

   }

   /**
    * Sends the fixed reply strings[57] and closes the socket. An IOException from close is
    * ignored, so callers get no error report.
    */
   public void sendErrorAndClose(String msg) {
      this.config.mailServer.logDebug(150, strings[58]);

      try {
         this.clientWriter.println(strings[57]);
         this.clientSocket.close();
      } catch (IOException ignored) {
      }

   }

   /**
    * Resets sessionValues to the connection-level entries, keeping only the authenticated user and
    * the HELO argument. This drops the sender, recipients, size, the HELO command and the
    * auth-failed flag. It is called at start, on RSET, after a stored message and after STARTTLS.
    */
   private void storeSessionValues() {
      String user = (String)this.sessionValues.get(keyAuthUser);
      String heloParam = (String)this.sessionValues.get(keyHeloParam);
      // The two kept values are read before clear, since clear would lose them.
      this.sessionValues.clear();
      this.sessionValues.put(keyHost, this.config.mailServer.hostName);
      this.sessionValues.put(keyClient, this.clientHostName);
      this.sessionValues.put(keyClientIp, this.clientIp);
      this.sessionValues.put(keySessionId, this.sessionId);
      if (user != null) {
         this.sessionValues.put(keyAuthUser, user);
      }

      if (heloParam != null) {
         this.sessionValues.put(keyHeloParam, heloParam);
      }

   }

   /**
    * Handles one command line and returns false when the session should end. It splits the verb
    * from its arguments, matches the verb case-insensitively against entries of strings, and calls
    * the matching handler.
    */
   private boolean processCommand(String buff) throws Exception {
      boolean breakLoops = MailServer.breakLoops;
      String param1 = null;
      String param2 = null;
      // Null means the client closed the connection, which ends the command loop.
      if (buff == null) {
         return false;
      } else {
         // While the auth-failed flag is set, incoming lines are not logged at all.
         if (this.sessionValues.get(keyAuthFailed) == null) {
            String logged = buff;
            String trimmed = buff.trim();
            int space = trimmed.indexOf(" ");
            // credentials given with the auth command are kept out of the log
            if (space > 0 && trimmed.substring(0, space).equalsIgnoreCase(strings[90])) {
               logged = trimmed.substring(0, space);
            }

            this.config.mailServer.logDebug(150, strings[87] + logged);
         }

         // The first space splits verb from argument. For example, 'ABC def' gives command 'ABC'
         // and param1 'def'; a line with no space leaves both params null.
         String command = buff.trim();
         int idx;
         if ((idx = command.indexOf(" ")) > 0) {
            param1 = command.substring(idx + 1);
            command = command.substring(0, idx);
            int idx2;
            if ((idx2 = param1.indexOf("")) == -1) {
               idx2 = param1.indexOf(" ");
            }

            if (idx2 > 0) {
               param2 = param1.substring(idx2 + 1);
               param1 = param1.substring(0, idx2);
            }
         }

         // Each branch returns the opposite of closeAfterProcess. HELP sets it to true so the
         // session ends after the help reply, while DATA and STARTTLS decide it themselves.
         boolean closeAfterProcess = false;
         if (command.equalsIgnoreCase(strings[86])) {
            this.handleHelo(command, param1, param2);
            if (!breakLoops) {
               return !closeAfterProcess;
            }
         }

         if (command.equalsIgnoreCase(strings[88])) {
            this.handleEhlo(command, param1, param2);
            if (!breakLoops) {
               return !closeAfterProcess;
            }
         }

         if (command.equalsIgnoreCase(strings[90])) {
            this.handleAuth(command, param1, param2);
            if (!breakLoops) {
               return !closeAfterProcess;
            }
         }

         if (command.equalsIgnoreCase(strings[85])) {
            this.handleMailFrom(command, param1, param2);
            if (!breakLoops) {
               return !closeAfterProcess;
            }
         }

         if (command.equalsIgnoreCase(strings[84])) {
            this.handleRcptTo(command, param1, param2);
            if (!breakLoops) {
               return !closeAfterProcess;
            }
         }

         if (command.equalsIgnoreCase(strings[81])) {
            this.handleNoop(command, param1, param2);
            if (!breakLoops) {
               return !closeAfterProcess;
            }
         }

         if (command.equalsIgnoreCase(strings[89])) {
            this.handleReset(command, param1, param2);
            if (!breakLoops) {
               return !closeAfterProcess;
            }
         }

         if (command.equalsIgnoreCase(strings[83])) {
            closeAfterProcess = this.handleData(command, param1, param2);
            if (!breakLoops) {
               return !closeAfterProcess;
            }
         }

         if (command.equalsIgnoreCase(strings[82])) {
            this.handleHelp(command, param1, param2);
            closeAfterProcess = true;
            if (!breakLoops) {
               return !closeAfterProcess;
            }
         }

         // Any verb that none of the branches above matched gets the unknown-command reply.
         if (command.equalsIgnoreCase(strings[80])) {
            closeAfterProcess = this.handleStartTls(command, param1, param2);
            if (breakLoops) {
               this.handleUnknown(command, param1, param2);
            }
         } else {
            this.handleUnknown(command, param1, param2);
         }

         return !closeAfterProcess;
      }
   }

   /**
    * Records the HELO command and argument once per reset, then replies with the server host, the
    * given name and the client name and IP. The handler answers with a fixed text for a repeat and
    * for a missing argument.
    */
   private void handleHelo(String cmd, String arg0, String arg1) {
      boolean breakLoops = MailServer.breakLoops;
      // A secure session on an unlicensed handler gets the extra reply strings[96] before the
      // normal answer.
      if (this.secure && !this.config.handler.isLicensed()) {
         this.clientWriter.println(strings[96]);
      }

      // A second HELO is refused until storeSessionValues clears the HELO command, which happens
      // on RSET, after DATA or after STARTTLS.
      if (this.sessionValues.containsKey(keyHeloCommand)) {
         this.clientWriter.println(strings[98] + this.sessionValues.get(keyHost) + strings[95]);
         if (!breakLoops) {
            return;
         }
      }

      if (arg0 == null) {
         this.clientWriter.println(strings[97] + cmd);
         if (!breakLoops) {
            return;
         }
      }

      // Stored for later use: the HELO argument feeds the SPF lookup and the DNS list check.
      this.sessionValues.put(keyHeloCommand, cmd);
      this.sessionValues.put(keyHeloParam, arg0);
      this.clientWriter.println(strings[98] + this.sessionValues.get(keyHost) + strings[93] + arg0 + strings[37] + this.sessionValues.get(keyClient) + strings[94] + this.sessionValues.get(keyClientIp) + strings[27]);
   }

   /**
    * Same checks as handleHelo. After them it builds a multi-line reply listing the greeting,
    * optional and size extensions, and STARTTLS when it is available.
    */
   private void handleEhlo(String cmd, String arg0, String arg1) {
      boolean breakLoops = MailServer.breakLoops;
      if (this.secure && !this.config.handler.isLicensed()) {
         this.clientWriter.println(strings[96]);
      }

      if (this.sessionValues.containsKey(keyHeloCommand)) {
         this.clientWriter.println(strings[98] + this.sessionValues.get(keyHost) + strings[141]);
         if (!breakLoops) {
            return;
         }
      }

      if (arg0 == null) {
         this.clientWriter.println(strings[97] + cmd);
         if (!breakLoops) {
            return;
         }
      }

      this.sessionValues.put(keyHeloCommand, cmd);
      this.sessionValues.put(keyHeloParam, arg0);
      // Reply lines are collected first, because only once the list is complete can the last line
      // be marked differently from the rest.
      List resp = new ArrayList();
      resp.add(this.sessionValues.get(keyHost) + strings[93] + arg0 + strings[37] + this.sessionValues.get(keyClient) + strings[94] + this.sessionValues.get(keyClientIp) + strings[27]);
      // strings[139] is advertised only when checkHostnames is on, the same flag isAuthenticated
      // requires.
      if (this.config.checkHostnames) {
         resp.add(strings[139]);
      }

      resp.add(strings[140] + this.maxMessageSize);
      // The text processCommand matches to start TLS is offered only on plain connections with a
      // licensed handler.
      if (!this.secure && this.config.handler.isLicensed()) {
         resp.add(strings[80]);
      }

      // Every line except the last gets the prefix strings[142] and the last gets strings[98]. For
      // three lines that gives two of the first kind and one final line.
      Iterator iterator = resp.iterator();

      while(iterator.hasNext()) {
         String line = (String)iterator.next();
         if (iterator.hasNext()) {
            this.clientWriter.print(strings[142]);
            if (breakLoops) {
               this.clientWriter.print(strings[98]);
            }
         } else {
            this.clientWriter.print(strings[98]);
         }

         this.clientWriter.println(line);
         if (breakLoops) {
            return;
         }
      }

   }

   /**
    * Stores the logged-in user name and adds '@' plus the handler's default domain when the name
    * has no '@'. For example, 'bob' becomes 'bob@' followed by that domain.
    */
   private void qualifyDefaultDomain(String user) {
      // 64 is the char code of '@'.
      if (user.indexOf(64) == -1) {
         user = user + '@' + this.config.handler.getDefaultDomain();
      }

      this.sessionValues.put(keyAuthUser, user);
   }

   /**
    * Handles the two login mechanisms named by strings[59] and strings[72]. A success stores the
    * user under keyAuthUser. A failure sends the handler's reason, which is logged with code 3.
    */
   private void handleAuth(String cmd, String arg0, String arg1) throws Exception {
      boolean breakLoops = MailServer.breakLoops;
      String b64 = null;
      // Accepts the mechanism and its initial response joined in one argument. For example, a
      // 12-character arg0 whose first five chars match strings[59] and whose sixth is a space is
      // split into the mechanism and the last six chars.
      if (arg0 != null && arg1 == null && arg0.length() > 6 && arg0.substring(0, 5).equalsIgnoreCase(strings[59]) && arg0.charAt(5) == ' ') {
         arg1 = arg0.substring(6);
         arg0 = strings[59];
      }

      // Once a user is stored, further login attempts are refused until the connection ends, since
      // storeSessionValues keeps keyAuthUser.
      if (this.sessionValues.containsKey(keyAuthUser)) {
         this.clientWriter.println(strings[75]);
      } else if (arg0 == null) {
         this.clientWriter.println(strings[70]);
      } else if (arg0.equalsIgnoreCase(strings[59])) {
         if (arg1 == null || arg1.trim().length() == 0) {
            this.clientWriter.println(strings[63]);
            b64 = this.clientReader.readLine().trim();
            if (breakLoops) {
               b64 = arg1.trim();
            }
         } else {
            b64 = arg1.trim();
         }

         // Only the first two tokens are used, as user name and password.
         StringTokenizer st = new StringTokenizer(MimeCodec.decodeLine(b64), strings[73]);
         String clear1 = st.nextToken();
         String clear2 = st.nextToken();
         String lowerCase = clear1.toLowerCase();
         // The user name is lowercased before checking. The handler returns null on success and a
         // reason text on failure.
         String authFailed = this.config.handler.auhenticateUser(lowerCase, clear2, strings[69], this.clientIp);
         // On success the reply is strings[74] and the user is stored; on failure the reason is
         // sent after strings[76].
         if (authFailed == null) {
            this.qualifyDefaultDomain(lowerCase);
            this.clientWriter.println(strings[74]);
            this.config.mailServer.logDebug(150, strings[66] + lowerCase);
            if (!breakLoops) {
               return;
            }
         }

         this.clientWriter.println(strings[76] + authFailed);
         Log.logWithCode(3, 150, strings[60] + this.clientIp + strings[77] + lowerCase + strings[64] + authFailed);
      } else if (arg0.equalsIgnoreCase(strings[72])) {
         // This mechanism asks for the user name and the password in two separate rounds, each
         // base64 decoded. Any decode failure or an empty password line ends the attempt with
         // strings[68].
         if (arg1 == null) {
            this.clientWriter.println(strings[78]);
            b64 = this.clientReader.readLine().trim();
            if (breakLoops) {
               b64 = arg1.trim();
            }
         } else {
            b64 = arg1.trim();
         }

         // The raw text is logged on a decode failure, since no decoded name exists yet.
         try {
            b64 = MimeCodec.decodeLine(b64);
         } catch (Throwable e) {
            this.clientWriter.println(strings[68]);
            Log.logWithCode(3, 150, strings[71] + this.clientIp + strings[77] + b64 + ')');
            return;
         }

         // Lowercased as in the other mechanism, so stored user names are always lower case.
         String lowerCase = b64.toLowerCase();
         this.clientWriter.println(strings[62]);
         // The password round is prompted with strings[62] and read as its own line.
         String b640 = this.clientReader.readLine().trim();
         if (b640.length() == 0) {
            this.clientWriter.println(strings[68]);
            Log.logWithCode(3, 150, strings[71] + this.clientIp + strings[77] + lowerCase + ')');
            return;
         }

         try {
            b640 = MimeCodec.decodeLine(b640);
         } catch (Throwable e) {
            this.clientWriter.println(strings[68]);
            Log.logWithCode(3, 150, strings[71] + this.clientIp + strings[77] + lowerCase + ')');
            return;
         }

         // Same check as the other mechanism, and a null result again means success; only the user
         // name, never the password, reaches the log.
         String authFailed = this.config.handler.auhenticateUser(lowerCase, b640, strings[69], this.clientIp);
         if (authFailed == null) {
            this.qualifyDefaultDomain(lowerCase);
            this.clientWriter.println(strings[74]);
            Log.logLevel(150, strings[65]);
            if (!breakLoops) {
               return;
            }
         }

         this.clientWriter.println(strings[76] + authFailed);
         Log.logWithCode(3, 150, strings[71] + this.clientIp + strings[77] + lowerCase + strings[64] + authFailed);
      } else {
         // Unknown mechanisms get strings[61] and are logged at level 149 with the requested name.
         this.clientWriter.println(strings[61]);
         this.config.mailServer.logInfo(149, strings[79] + arg0 + strings[67]);
      }

   }

   /**
    * Starts a transaction by recording the sender address, which may be null for an empty address.
    * Before that it checks the argument form, the rate limit, an optional size parameter and, for
    * clients that may not relay, an IP check.
    */
   private void handleMailFrom(String cmd, String arg0, String arg1) {
      boolean breakLoops = MailServer.breakLoops;
      // containsKey is true even when the stored sender is null, so a second sender command is
      // refused until RSET or DATA.
      if (this.sessionValues.containsKey(keySender)) {
         this.clientWriter.println(strings[192]);
         if (!breakLoops) {
            return;
         }
      }

      // The argument must be split into a keyword matching strings[190] and a value; anything else
      // gets strings[186].
      if (arg0 == null || !arg0.equalsIgnoreCase(strings[190]) || arg1 == null) {
         this.clientWriter.println(strings[186]);
         if (!breakLoops) {
            return;
         }
      }

      String error;
      // Only a licensed handler applies the per-user rate limit, and only to logged-in users; a
      // non-null reason refuses the command.
      if (this.config.handler.isLicensed()) {
         error = (String)this.sessionValues.get(keyAuthUser);
         if (error != null) {
            if ((error = MailListener.checkRateLimit(error)) != null) {
               this.clientWriter.println(strings[188] + error);
               return;
            }
         }
      }

      // The variable error holds the address text from here on, not an error message.
      error = arg1.trim();
      int idx;
      // Parameters follow the last '>' (char 62). When the tail starts with strings[187], the
      // number after '=' (char 61) is taken as the declared size. With maxMessageSize 1000, a tail
      // ending in '=2048' is refused; with 0 or less there is no limit.
      if ((idx = error.lastIndexOf(62)) > -1 && error.length() > idx + 1) {
         String heloParam = error.substring(idx + 1).trim();
         if (heloParam.toUpperCase().startsWith(strings[187])) {
            try {
               // A size that fails to parse is silently ignored and the command continues without
               // keySize.
               int size = Integer.parseInt(heloParam.substring(heloParam.indexOf(61) + 1));
               if (this.maxMessageSize > 0L && size > this.maxMessageSize) {
                  this.config.mailServer.logInfo(149, strings[185]);
                  this.clientWriter.println(strings[185]);
                  return;
               }

               this.sessionValues.put(keySize, new Integer(size));
            } catch (Exception ignored) {
            }
         }

         // Cuts the parameters off, keeping the text up to and including '>'.
         error = error.substring(0, idx + 1);
      }

      int start;
      // The address is the text between the first '<' and the next '>'. Without both brackets the
      // text is used as it stands.
      if ((start = error.indexOf(60)) != -1) {
         int end;
         if ((end = error.indexOf(62, start)) != -1) {
            error = error.substring(start + 1, end);
         }
      }

      // Stays null for an empty address, and null is what gets stored as the sender.
      MailAddress sender = null;
      if (error.length() != 0 || breakLoops) {
         if (error.indexOf("") < 0) {
            error = error + strings[194];
         }

         // An address MailAddress rejects gets strings[164] with the parse error and is logged at
         // level 149.
         try {
            sender = new MailAddress(error);
         } catch (Exception e) {
            String message = strings[191] + error + strings[178] + e.getMessage();
            this.clientWriter.println(strings[164] + message);
            this.config.mailServer.logDebug(149, message);
            return;
         }
      }

      // Clients that may neither relay nor count as authenticated face a second handler IP check
      // at this point. A non-null message refuses the sender.
      if (!this.relayAllowed && !this.isAuthenticated()) {
         String rejectMessage;
         if ((rejectMessage = this.config.handler.checkSenderIPForRejectAfterMailFromWhenNotAuthorizedToRelay(this.clientIp)) != null) {
            this.config.mailServer.logDebug(150, strings[189] + this.clientIp + strings[113] + rejectMessage);
            this.clientWriter.println(strings[111] + this.clientIp + strings[106] + rejectMessage);
            return;
         }
      }

      // The sender is stored only after every check has passed, so a refused command leaves the
      // transaction empty.
      this.sessionValues.put(keySender, sender);
      this.clientWriter.println(strings[193] + error + strings[167]);
   }

   /**
    * Adds one recipient after checking who may send where. Non-local recipients need relay
    * permission or an authenticated user the handler allows to send out. Local recipients from
    * unauthenticated, non-relay clients go through list, SPF, mailbox and handler checks, and may
    * be delayed.
    */
   private void handleRcptTo(String cmd, String arg0, String arg1) throws Exception {
      boolean breakLoops = MailServer.breakLoops;
      MailAddress sender = null;
      String accountName;
      // A recipient before any sender is refused with strings[183].
      if (!this.sessionValues.containsKey(keySender)) {
         this.clientWriter.println(strings[183]);
         if (!breakLoops) {
            return;
         }
      }

      if (arg0 == null || !arg0.equalsIgnoreCase(strings[179]) || arg1 == null) {
         this.clientWriter.println(strings[180]);
         if (!breakLoops) {
            return;
         }
      }

      // The list is created on first use and stored back under keyRecipients at the end.
      Collection recipients = (Collection)this.sessionValues.get(keyRecipients);
      if (recipients == null) {
         recipients = new ArrayList();
      }

      // config.maxThreads caps recipients per transaction when positive. For example, with 50, the
      // 51st recipient gets strings[169].
      if (this.config.maxThreads > 0 && recipients.size() >= this.config.maxThreads) {
         this.clientWriter.println(strings[169]);
         if (!breakLoops) {
            return;
         }
      }

      String recipient = arg1.trim().toLowerCase();
      accountName = null;
      if (recipient.charAt(0) == '<') {
         recipient = recipient.substring(1);
      }

      if (recipient.charAt(recipient.length() - 1) == '>') {
         recipient = recipient.substring(0, recipient.length() - 1);
      }

      if (recipient.indexOf("") < 0) {
         recipient = recipient + "" + this.config.mailServer.getDefaultDomain();
      }

      MailAddress recipientAddress;
      try {
         recipientAddress = new MailAddress(recipient);
      } catch (Exception e) {
         String msg = strings[174] + recipient + strings[178] + e.getMessage();
         this.clientWriter.println(strings[164] + msg);
         this.config.mailServer.logDebug(149, msg);
         return;
      }

      // Whether the recipient is a local address decides the whole check path below.
      boolean dsnDelivery = this.config.mailServer.isLocalAddress(recipientAddress.getLocalPart(), recipientAddress.getDomain(), false);
      // A non-local recipient needs relay permission or, failing that, an authenticated user.
      // Without either the reply is strings[181].
      if (!dsnDelivery && !this.relayAllowed) {
         String authName;
         if (!this.isAuthenticated()) {
            this.clientWriter.println(strings[181]);
            Log.logLevel(149, strings[177] + this.clientIp + strings[168] + recipient);
            return;
         } else {
            authName = (String)this.sessionValues.get(keyAuthUser);
            // The login name is split at its last '@'; a missing domain is replaced by the
            // handler's default domain.
            String[] parts = StringUtils.splitAtLastIndex(authName, '@');
            String localPart = parts[0];
            String domain = parts[1];
            if (domain == null) {
               domain = this.config.handler.getDefaultDomain();
               authName = localPart + '@' + domain;
            }

            // With logEnabled on, the envelope sender must equal the login name, ignoring case,
            // before mail may go out.
            if (this.config.logEnabled) {
               MailAddress sndr = (MailAddress)this.sessionValues.get(keySender);
               if (!sndr.toString().equalsIgnoreCase(authName)) {
                  this.clientWriter.println(strings[176]);
                  Log.logWithCode(3, 150, strings[158] + authName + strings[161] + sndr);
                  return;
               }
            }

            // The handler makes the final decision on whether this user may send to outside
            // addresses.
            if (!this.config.handler.allowExternalSend(localPart, domain)) {
               this.clientWriter.println(strings[170]);
               Log.logWithCode(3, 150, strings[158] + authName + strings[175]);
               return;
            }

            if (breakLoops) {
               this.clientWriter.println(strings[181]);
               Log.logLevel(149, strings[177] + this.clientIp + strings[168] + recipient);
               return;
            }
         }
      }

      // For local recipients, clients that are neither authenticated nor allowed to relay are
      // checked in order. The DNS list result comes first, then SPF, then, with logTraffic on, a
      // refusal for senders claiming a local domain.
      if (dsnDelivery) {
         if (!this.isAuthenticated() && !this.relayAllowed) {
            String error;
            // Both lookups are cached per session, so later recipients reuse the first answer.
            if ((error = this.getListResult()) != null) {
               String reply = error + strings[149];
               this.clientWriter.println(reply);
               Log.logLevel(149, strings[151] + reply);
               return;
            }

            // A non-null SPF result is refusal text; strings[149] is appended before it is sent.
            if ((error = this.getSpfResult()) != null) {
               String reply = error + strings[149];
               this.clientWriter.println(reply);
               Log.logLevel(149, strings[165] + reply);
               return;
            }

            // Refuses a sender in a local domain when the client has not logged in, and logs the
            // sender, recipient, client IP and authentication state.
            if (this.config.logTraffic) {
               sender = (MailAddress)this.sessionValues.get(keySender);
               if (sender != null && this.config.handler.isLocalDomain(sender.getDomain())) {
                  this.clientWriter.println(strings[157]);
                  Log.logLevel(149, strings[182] + sender + strings[154] + recipient + strings[147] + this.clientIp + strings[160] + (this.isAuthenticated() ? strings[162] : strings[150]));
                  return;
               }
            }
         }

         // A null result from removeExpiredDateSuffix means the local part is not accepted, and
         // the reply is the unknown-mailbox text.
         accountName = MailUtil.removeExpiredDateSuffix(recipientAddress.getLocalPart(), true);
         if (accountName == null) {
            this.clientWriter.println(strings[173] + recipientAddress + strings[166]);
            Log.logLevel(149, strings[152] + this.sessionValues.get(keyClient) + strings[155] + this.sessionValues.get(keySender) + strings[172] + recipientAddress);
            return;
         }

         String alias;
         // When auth is required the account name is just qualified with the recipient's domain or
         // the default. Otherwise the host resolves aliases, and an unknown name gets the host's
         // custom message or the default text.
         if (this.config.mailServer.isAuthRequired()) {
            if (recipientAddress.getDomain() != null) {
               accountName = accountName + '@' + recipientAddress.getDomain();
            } else {
               accountName = accountName + '@' + this.config.mailServer.getDefaultDomain();
            }
         } else if ((accountName = this.config.mailServer.host.deAlias(accountName, recipientAddress.getDomain())) == null) {
            // The host's own message for unknown mailboxes takes precedence over the built-in
            // reply.
            alias = this.config.mailServer.host.getCustomMailboxUnknownMessage(recipientAddress.toString());
            if (alias == null) {
               alias = strings[173] + recipientAddress + strings[166];
            }

            this.clientWriter.println(alias);
            Log.logLevel(149, strings[171] + this.sessionValues.get(keyClient) + strings[155] + this.sessionValues.get(keySender) + strings[172] + recipientAddress);
            return;
         }

         // The sender may be null for an empty address, and null parts are passed on in that case.
         sender = (MailAddress)this.sessionValues.get(keySender);
         // A non-null result is a refusal reason from the host for this sender and recipient pair.
         alias = this.config.mailServer.host.isAuthorizedToSendTo(recipientAddress.getLocalPart(), recipientAddress.getDomain(), sender == null ? null : sender.getLocalPart(), sender == null ? null : sender.getDomain());
         if (alias != null) {
            this.clientWriter.println(strings[153] + alias);
            this.config.mailServer.logDebug(149, strings[148] + sender + strings[8] + this.clientIp + strings[184] + recipientAddress + strings[156] + alias);
            return;
         }

         // The handler's recipient check is skipped for trusted clients and for null senders; it
         // also receives the SPF temporary-error flag.
         if (!this.isAuthenticated() && !this.relayAllowed && sender != null) {
            String msg = this.config.handler.checkRcptTo(this.clientAddress, sender.getLocalPart() + '@' + sender.getDomain(), accountName, this.spfTempError);
            if (msg != null) {
               this.clientWriter.println(msg);
               this.config.mailServer.logDebug(149, strings[148] + sender + strings[8] + this.clientIp + strings[184] + recipientAddress + strings[163]);
               return;
            }
         }

         // Each local recipient accepted for an unauthenticated, non-relay client costs
         // config.idleTimeout seconds. For example, 2 recipients with 3 seconds each add 6
         // seconds.
         if (!this.isAuthenticated() && !this.relayAllowed) {
            long delay;
            if ((delay = this.config.idleTimeout) > 0L) {
               try {
                  this.config.mailServer.logDebug(150, strings[116] + delay + strings[100]);
                  Thread.sleep(delay * 1000L);
               } catch (InterruptedException ignored) {
               }
            }
         }
      }

      // A logged-in user sending to an outside address has that address added to the user's
      // whitelist.
      if (!dsnDelivery && this.isAuthenticated()) {
         accountName = (String)this.sessionValues.get(keyAuthUser);
         this.config.handler.addRecipientToWhitelist(accountName, recipient.toString());
      }

      // Putting the list back is needed when it was created above; otherwise the put replaces the
      // entry with the same object.
      recipients.add(recipientAddress);
      this.sessionValues.put(keyRecipients, recipients);
      this.clientWriter.println(strings[159] + recipient + strings[167]);
   }

   /**
    * Needs no state and always answers strings[138].
    */
   private void handleNoop(String cmd, String arg0, String arg1) {
      this.clientWriter.println(strings[138]);
   }

   /**
    * Drops the sender, recipients and size but keeps the login and the HELO argument.
    */
   private void handleReset(String cmd, String arg0, String arg1) {
      this.storeSessionValues();
      this.clientWriter.println(strings[138]);
   }

   /**
    * Reads the message and returns true when the session should close. It checks the transaction,
    * reads the headers, builds new leading headers and stores header block plus body in the spool.
    * On success the transaction is reset.
    */
   private boolean handleData(String cmd, String arg0, String arg1) {
      boolean breakLoops = MailServer.breakLoops;
      // Sender and recipients must both exist, otherwise the session stays open after the refusal.
      if (!this.sessionValues.containsKey(keySender)) {
         this.clientWriter.println(strings[33]);
         if (!breakLoops) {
            return false;
         }
      }

      if (!this.sessionValues.containsKey(keyRecipients)) {
         this.clientWriter.println(strings[38]);
         if (!breakLoops) {
            return false;
         }
      }

      // strings[5] tells the client to start sending; everything after it is read as message data.
      this.clientWriter.println(strings[5]);

      try {
         InputStream in = this.clientReader;
         // With a positive maxMessageSize the body stream is capped, and going past it surfaces as
         // LimitExceededException, directly or nested in a MessagingException.
         if (this.maxMessageSize > 0L) {
            this.config.mailServer.logDebug(150, strings[18] + this.maxMessageSize);
            in = new LimitedInputStream(in, this.maxMessageSize);
         }

         // CachedHeaders consumes the header block from in; what remains in the stream is the
         // body, joined back on later.
         CachedHeaders cbh = new CachedHeaders(in);
         // More than config.maxQueue copies of header strings[41] refuse the message when maxQueue
         // is positive. For example, with 30, a message carrying 31 of them ends the session.
         String[] dropHeaders = cbh.getHeader(strings[41]);
         if (dropHeaders != null && dropHeaders.length > this.config.maxQueue && this.config.maxQueue > 0) {
            throw new TransferException();
         }

         // Missing headers are filled in: strings[26] with the current date, and strings[36] with
         // the envelope sender when there is one.
         if (!cbh.hasHeader(strings[26])) {
            cbh.setHeader(strings[26], (new MailDateFormat()).format(new Date()));
         }

         if (!cbh.hasHeader(strings[36]) && this.sessionValues.get(keySender) != null) {
            cbh.setHeader(strings[36], this.sessionValues.get(keySender).toString());
         }

         // The client's strings[29] header is read and then removed, because its value is re-added
         // as the first new header line.
         String sender = cbh.getHeader(strings[29], strings[13]);
         cbh.removeHeader(strings[29]);
         senderHeader: {
            // Without that header the envelope sender is used instead, or strings[4] when the
            // sender is null.
            if (sender == null) {
               if (this.sessionValues.get(keySender) == null) {
                  sender = strings[4];
                  if (!breakLoops) {
                     break senderHeader;
                  }
               }

               sender = "" + this.sessionValues.get(keySender) + "";
            }
         }

         // Client-supplied authenticated-sender and authorized-IP headers are removed, so only the
         // ones this session adds below reach the spool.
         this.config.handler.removeAuthenticatedSenderHeaders(cbh);
         this.config.handler.removeAuthorizedIPHeaders(cbh);
         Enumeration headers = cbh.getAllHeaderLines();
         CachedHeaders completeHeaders = new CachedHeaders();
         // New headers are built in a fresh set so they precede all of the client's own header
         // lines.
         completeHeaders.addHeaderLine(strings[40] + sender);
         // Trace headers naming the client and this server are added for clients that are neither
         // relay-allowed nor authenticated, or for every client under strictMode.
         if (!this.relayAllowed && !this.isAuthenticated() || this.config.strictMode) {
            fromHeader: {
               // A client IP equal to strings[32] gets the fixed line strings[9] in place of the
               // name and IP line.
               if (((String)this.sessionValues.get(keyClientIp)).equals(strings[32])) {
                  completeHeaders.addHeaderLine(strings[9]);
                  if (!breakLoops) {
                     break fromHeader;
                  }
               }

               completeHeaders.addHeaderLine(strings[31] + this.sessionValues.get(keyClient) + strings[12] + this.sessionValues.get(keyClientIp) + strings[27]);
            }

            // The trace text names this host and local domain and ends with the session id from
            // runSession.
            String receivedHeaderText = strings[6] + this.config.mailServer.hostName + strings[37] + this.config.mailServer.localDomain + strings[20] + this.sessionValues.get(keySessionId);
            receivedHeader: {
               // With exactly one recipient, a line naming that recipient is added after the trace
               // text.
               if (((Collection)this.sessionValues.get(keyRecipients)).size() == 1) {
                  completeHeaders.addHeaderLine(receivedHeaderText);
                  completeHeaders.addHeaderLine(strings[22] + ((ArrayList)this.sessionValues.get(keyRecipients)).get(0).toString() + strings[30]);
                  if (!breakLoops) {
                     break receivedHeader;
                  }
               }

               completeHeaders.addHeaderLine(receivedHeaderText + "");
            }

            // The trace block ends with the current time in RFC 822 form.
            completeHeaders.addHeaderLine(strings[11] + (new MailDateFormat()).format(new Date()));
         }

         // The header is added to one message only, because it is cleared here and querySpf is not
         // run again in this session.
         if (this.authResultHeader != null) {
            completeHeaders.addHeaderLine(strings[15] + this.authResultHeader);
            this.authResultHeader = null;
         }

         // Headers for the logged-in user and for a relay-allowed IP are added by the handler
         // after the trace block.
         if (this.sessionValues.get(keyAuthUser) != null) {
            this.config.handler.addAuthenticatedSenderHeader(completeHeaders, (String)this.sessionValues.get(keyAuthUser));
         }

         if (this.relayAllowed) {
            this.config.handler.addAuthorizedIPHeader(completeHeaders, this.clientIp);
         }

         // The client's remaining header lines follow the new ones, in their original order.
         while(headers.hasMoreElements()) {
            completeHeaders.addHeaderLine((String)headers.nextElement());
            if (breakLoops) {
               break;
            }
         }

         // The spool gets the rebuilt header block followed by the unread rest of the client
         // stream.
         ByteArrayInputStream headerStream = new ByteArrayInputStream(completeHeaders.toBytes());
         SequenceInputStream messageStream = new SequenceInputStream(headerStream, in);
         // The envelope carries the handler id, sender, recipient list and client name and IP,
         // plus the login as authenticated sender when present.
         Envelope env = new Envelope(this.config.handler.getId(), (MailAddress)this.sessionValues.get(keySender), (ArrayList)this.sessionValues.get(keyRecipients), (String)this.sessionValues.get(keyClient), (String)this.sessionValues.get(keyClientIp));
         String authUser = (String)this.sessionValues.get(keyAuthUser);
         if (authUser != null) {
            env.setAuthenticatedSender(new MailAddress(authUser));
         }

         // A null result means the store refused the entry; this is logged and the session is
         // closed.
         SpoolMessage msg = this.config.mailServer.messageStore.tryStoreEntry(3, env, messageStream);
         if (msg == null) {
            this.config.mailServer.logInfo(149, strings[7]);
            this.config.mailServer.logInfo(150, strings[39]);
            return true;
         }

         this.config.mailServer.logInfo(150, strings[2] + msg.getFile().getName() + strings[23]);

         StringBuffer rcpts = new StringBuffer();
         rcpts.append('[');
         Collection recipients = (Collection)this.sessionValues.get(keyRecipients);
         recipientList: {
            // The log lists each recipient when there are at most 16. For example, 20 recipients
            // log as '[20' followed by strings[25] and ']'.
            if (recipients.size() > 16) {
               rcpts.append(recipients.size());
               rcpts.append(strings[25]);
               if (!breakLoops) {
                  break recipientList;
               }
            }

            Iterator iterator = recipients.iterator();
            while(iterator.hasNext()) {
               rcpts.append(iterator.next().toString());
               if (iterator.hasNext()) {
                  rcpts.append(strings[10]);
                  if (breakLoops) {
                     break;
                  }
               }
            }
         }

         rcpts.append(']');
         // A stored message resets the rate limit of the logged-in user, but only with a licensed
         // handler.
         if (this.config.handler.isLicensed()) {
            String authUser2 = (String)this.sessionValues.get(keyAuthUser);
            if (authUser2 != null) {
               MailListener.resetRateLimit(authUser2);
            }
         }

         this.config.mailServer.logInfo(149, strings[14] + env.getId() + strings[35] + this.sessionValues.get(keySender) + strings[8] + this.clientIp + strings[28] + rcpts + strings[19] + msg.getFile().getName() + strings[23]);
         // Wakes the delivery queue so the new message is picked up without waiting.
         MailServer.getInstance().queueManager.wakeUp();
      } catch (MessagingException e) {
         // A size limit hit inside the store arrives nested in a MessagingException. The flag set
         // here silences command logging and unknown-command replies for the rest of the session,
         // which stays open.
         Exception nested = e.getNextException();
         if (nested != null && nested instanceof LimitExceededException) {
            this.config.mailServer.logException(149, strings[34], nested);
            this.sessionValues.put(keyAuthFailed, Boolean.TRUE);
            this.clientWriter.println(strings[1] + nested.getMessage());
            if (!breakLoops) {
               return false;
            }
         }

         this.clientWriter.println(strings[16] + e.getMessage());
         this.config.mailServer.logException(149, strings[0] + this.sessionValues.get(keyClient), e);
         return false;
      } catch (LimitExceededException e) {
         // A size limit hit outside the store gets strings[42] and closes the session.
         this.clientWriter.println(strings[42]);
         Log.logLevel(149, strings[17] + this.sessionValues.get(keyClient) + strings[3]);
         return true;
      } catch (TransferException e) {
         // Raised for too many strings[41] headers; the reply carries the exception message and
         // the session closes.
         this.clientWriter.println(strings[21] + e.getMessage());
         return true;
      } catch (Exception e) {
         // Any other failure reports its message and closes the session.
         this.clientWriter.println(strings[16] + e.getMessage());
         this.config.mailServer.logException(149, strings[0] + this.sessionValues.get(keyClient), e);
         return true;
      }

      // After a successful store the transaction is reset so the client can send another message
      // on the same connection.
      this.storeSessionValues();
      this.clientWriter.println(strings[24]);
      return false;
   }

   /**
    * Upgrades the connection to TLS and returns true when the session must close. It runs the
    * handshake, then rebuilds the streams over the SSL socket and resets the session values.
    */
   private boolean handleStartTls(String cmd, String arg0, String arg1) {
      // A session that is already secure gets strings[145] and stays open.
      if (this.secure) {
         this.clientWriter.println(strings[145]);
         return false;
      } else {
         // The go-ahead is sent over the plain stream before the handshake begins.
         this.clientWriter.println(strings[144]);

         try {
            // Wraps the existing socket with autoClose true, so closing the SSL socket also closes
            // the plain one.
            SSLSocket sslSocket = (SSLSocket)this.config.sslFactory.createSocket(this.clientSocket, this.clientSocket.getInetAddress().getHostName(), this.clientSocket.getPort(), true);
            // TlsHandshakeLogger is given this Semaphor, and waitGreen below waits up to 60000 ms,
            // that is 60 seconds, for it; a timeout closes the session.
            Semaphor handshakeNotify = new Semaphor();
            sslSocket.addHandshakeCompletedListener(new TlsHandshakeLogger(handshakeNotify));
            sslSocket.setUseClientMode(false);
            sslSocket.startHandshake();
            if (!handshakeNotify.waitGreen(60000L)) {
               Log.logLevel(149, strings[146]);
               return true;
            } else {
               // From here all I/O uses the SSL socket. The reset clears the HELO command, so the
               // client has to send HELO or EHLO again.
               this.initStreams(sslSocket);
               this.secure = true;
               this.storeSessionValues();
               return false;
            }
         } catch (Throwable e) {
            // Any failure during the upgrade is logged at level 149 and closes the session, since
            // the stream state is unknown.
            Log.logMessageAndError(149, strings[143], e);
            return true;
         }
      }
   }

   /**
    * Sends the help text naming the server host; processCommand then ends the session.
    */
   private void handleHelp(String cmd, String arg0, String arg1) {
      this.clientWriter.println(strings[92] + this.sessionValues.get(keyHost) + strings[91]);
   }

   /**
    * Refuses unknown commands naming this host and the verb received.
    */
   private void handleUnknown(String cmd, String arg0, String arg1) {
      // After a size limit was hit in DATA, unknown commands get no reply at all.
      if (this.sessionValues.get(keyAuthFailed) == null) {
         this.clientWriter.println(strings[121] + this.sessionValues.get(keyHost) + strings[122] + cmd);
      }

   }

   /**
    * Returns true when any entry in list equals value, ignoring case, and logs each comparison at
    * level 150.
    */
   private boolean listContains(List list, String value, boolean chopSubdomains) {
      boolean breakLoops = MailServer.breakLoops;
      Iterator it = list.iterator();

      while(it.hasNext()) {
         String dns;
         this.config.mailServer.logInfo(150, strings[136] + (dns = (String)it.next()) + strings[135] + value);
         // With chopSubdomains the entry is first passed through IpAddresses.stripFirstLabel
         // before comparing, which the sender-domain check in queryListResult uses.
         if (chopSubdomains) {
            dns = IpAddresses.stripFirstLabel(dns);
         }

         // The first match ends the search; an empty list gives false.
         if (dns.equalsIgnoreCase(value)) {
            this.config.mailServer.logInfo(150, strings[137]);
            return true;
         }

         if (breakLoops) {
            return false;
         }
      }

      return false;
   }

   /**
    * Returns the cached SPF outcome, running querySpf only while the cache still holds the
    * not-computed marker. A null result also stays cached, so the lookup runs at most once per
    * session.
    */
   private String getSpfResult() {
      if (this.spfResultCache != null && this.spfResultCache.equals(strings[134])) {
         this.spfResultCache = this.querySpf();
      }

      return this.spfResultCache;
   }

   /**
    * Runs an SPF lookup for the client IP, sender and HELO argument and returns refusal text or
    * null. It also fills authResultHeader for handleData and may set spfTempError for checkRcptTo.
    */
   private String querySpf() {
      boolean forceSpf;
      // The lookup runs when requireAuth or allowRelay is set, or when AntispamService asks for
      // it; otherwise null is returned at once.
      if (!(forceSpf = this.config.requireAuth | this.config.allowRelay)) {
         forceSpf = AntispamService.instance.forceSPFPassCheck();
      }

      if (forceSpf) {
         try {
            // A null sender is looked up with an empty sender text.
            Lookup lkup = new Lookup();
            String ipAddress = (String)this.sessionValues.get(keyClientIp);
            MailAddress sender = (MailAddress)this.sessionValues.get(keySender);
            String senderText = sender == null ? "" : sender.toString();
            String heloCommand = (String)this.sessionValues.get(keyHeloParam);
            String msg = strings[54] + ipAddress + strings[45] + senderText + strings[49] + heloCommand;
            this.log.logMessageAt(150, strings[43] + msg);
            String spfRollout = lkup.lookup(ipAddress, senderText, heloCommand);
            this.log.logMessageAt(150, strings[56] + msg + strings[51] + spfRollout);
            // The header text records the status, IP, sender and HELO argument whatever the
            // outcome.
            this.authResultHeader = Lookup.statusToText(spfRollout) + strings[47] + ipAddress + strings[55] + senderText + strings[44] + heloCommand + "";
            // Under requireAuth or allowRelay, one lookup result produces the refusal below. When
            // neither flag applies, that same result only sets spfTempError.
            if ((!this.config.requireAuth || !spfRollout.equals("")) && (!this.config.allowRelay || !spfRollout.equals(""))) {
               if (spfRollout.equals("")) {
                  this.spfTempError = true;
               }
            } else {
               return strings[53] + Lookup.statusToText(spfRollout) + strings[37] + spfRollout + strings[50] + msg;
            }
         } catch (Throwable e) {
            // A failed lookup is written into the header as an error status and logged, but the
            // recipient is not refused.
            this.authResultHeader = Lookup.statusToText(strings[48]) + strings[52] + e.getMessage() + "";
            this.log.logErrorMessageAt(149, strings[46], e);
         }
      }

      // Null means accept; handleRcptTo refuses only on non-null text.
      return null;
   }

   /**
    * Same caching as getSpfResult, for the DNS list lookup.
    */
   private String getListResult() {
      if (this.listResultCache != null && this.listResultCache.equals(strings[134])) {
         this.listResultCache = this.queryListResult();
      }

      return this.listResultCache;
   }

   /**
    * Looks up TXT-style records for the client IP through DnsTxtResolver and returns refusal text
    * or null. No answer refuses the recipient. With records, dnsCheck requires the HELO argument
    * among them and ignoreErrors requires the sender domain.
    */
   private String queryListResult() {
      try {
         // With none of dnsCheck, ignoreErrors or trustProxy set, no lookup is made and nothing is
         // refused.
         if (this.config.dnsCheck || this.config.ignoreErrors || this.config.trustProxy) {
            String redirectSender;
            List results = null;
            String clientDns = (String)this.sessionValues.get(keyClientIp);
            this.config.mailServer.logInfo(150, strings[129] + clientDns);

            try {
               // A resolver exception is only logged and leaves results null, which leads to the
               // refusal for an empty answer below.
               results = DnsTxtResolver.queryWithSuffix(clientDns);
               this.config.mailServer.logInfo(150, strings[127] + (results == null ? 0 : results.size()));
            } catch (Exception e) {
               this.config.mailServer.logInfo(150, strings[126]);
            }

            if (results != null && results.size() != 0) {
               // With dnsCheck on, the HELO argument must equal one of the returned entries
               // exactly, ignoring case.
               if (this.config.dnsCheck && !this.listContains(results, (String)this.sessionValues.get(keyHeloParam), false)) {
                  return strings[130] + this.sessionValues.get(keyClientIp) + strings[125] + this.sessionValues.get(keyHeloParam);
               }

               // With ignoreErrors on, the sender domain is compared with each entry after its
               // first label is stripped.
               if (this.config.ignoreErrors) {
                  MailAddress fromAddr = (MailAddress)this.sessionValues.get(keySender);
                  // A null sender cannot be compared, so it is only logged and passes this check.
                  if (fromAddr == null) {
                     this.config.mailServer.logInfo(150, strings[0] + this.sessionValues.get(keyClient) + strings[131]);
                  } else if (!this.listContains(results, redirectSender = fromAddr.getDomain(), true)) {
                     return strings[130] + this.sessionValues.get(keyClientIp) + strings[123] + redirectSender;
                  }
               }

               return null;
            } else {
               // An empty or missing answer refuses the recipient and names the IP that was looked
               // up.
               return strings[128] + clientDns;
            }
         } else {
            return null;
         }
      } catch (Throwable e) {
         // Any unexpected failure is logged and treated as accept.
         this.config.mailServer.logErrorException(149, strings[124] + this.sessionValues.get(keyClient), e);
         return null;
      }
   }

   /**
    * A login counts only while checkHostnames is on. With it off, a logged-in user goes through
    * the same relay and spam checks as an anonymous client.
    */
   private boolean isAuthenticated() {
      return this.config.checkHostnames && this.sessionValues.get(keyAuthUser) != null;
   }

   private static char[] xorChars(String s) {
      char[] chars;
      if ((chars = s.toCharArray()).length < 2) {
         chars[0] = (char)(chars[0] ^ 104);
      }

      return chars;
   }

   /**
    * XORs each char in place with one of five fixed keys chosen by its position modulo 5, then
    * returns the interned string.
    */
   private static String decodeStrings(char[] chars) {
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         char chr = chars[i];
         int rnd;
         switch(i % 5) {
         case 0:
            rnd = 76;
            break;
         case 1:
            rnd = 44;
            break;
         case 2:
            rnd = 25;
            break;
         case 3:
            rnd = 22;
            break;
         default:
            rnd = 104;
         }

         chars[i] = (char)(chr ^ rnd);
      }

      return (new String(chars)).intern();
   }

   static {
      // Fills the key constants and the 195-entry text table once, when the class loads. Every
      // handler indexes strings, so all entries must exist before any session starts.
      String[] values = new String[195];
      keyClientIp = decodeStrings(xorChars(""));
      keySender = decodeStrings(xorChars(""));
      keyHeloCommand = decodeStrings(xorChars(""));
      keyHost = decodeStrings(xorChars(""));
      keyRecipients = decodeStrings(xorChars(""));
      keySessionId = decodeStrings(xorChars(""));
      keyClient = decodeStrings(xorChars(""));
      keySize = decodeStrings(xorChars(""));
      keyHeloParam = decodeStrings(xorChars(""));
      keyAuthUser = decodeStrings(xorChars(""));
      keyAuthFailed = decodeStrings(xorChars(""));
      values[0] = decodeStrings(xorChars(""));
      values[1] = decodeStrings(xorChars(""));
      values[2] = decodeStrings(xorChars(""));
      values[3] = decodeStrings(xorChars(""));
      values[4] = decodeStrings(xorChars(""));
      values[5] = decodeStrings(xorChars(""));
      values[6] = decodeStrings(xorChars(""));
      values[7] = decodeStrings(xorChars(""));
      values[8] = decodeStrings(xorChars(""));
      values[9] = decodeStrings(xorChars(""));
      values[10] = decodeStrings(xorChars(""));
      values[11] = decodeStrings(xorChars(""));
      values[12] = decodeStrings(xorChars(""));
      values[13] = decodeStrings(xorChars(""));
      values[14] = decodeStrings(xorChars(""));
      values[15] = decodeStrings(xorChars(""));
      values[16] = decodeStrings(xorChars(""));
      values[17] = decodeStrings(xorChars(""));
      values[18] = decodeStrings(xorChars(""));
      values[19] = decodeStrings(xorChars(""));
      values[20] = decodeStrings(xorChars(""));
      values[21] = decodeStrings(xorChars(""));
      values[22] = decodeStrings(xorChars(""));
      values[23] = decodeStrings(xorChars(""));
      values[24] = decodeStrings(xorChars(""));
      values[25] = decodeStrings(xorChars(""));
      values[26] = decodeStrings(xorChars(""));
      values[27] = decodeStrings(xorChars(""));
      values[28] = decodeStrings(xorChars(""));
      values[29] = decodeStrings(xorChars(""));
      values[30] = decodeStrings(xorChars(""));
      values[31] = decodeStrings(xorChars(""));
      values[32] = decodeStrings(xorChars(""));
      values[33] = decodeStrings(xorChars(""));
      values[34] = decodeStrings(xorChars(""));
      values[35] = decodeStrings(xorChars(""));
      values[36] = decodeStrings(xorChars(""));
      values[37] = decodeStrings(xorChars(""));
      values[38] = decodeStrings(xorChars(""));
      values[39] = decodeStrings(xorChars(""));
      values[40] = decodeStrings(xorChars(""));
      values[41] = decodeStrings(xorChars(""));
      values[42] = decodeStrings(xorChars(""));
      values[43] = decodeStrings(xorChars(""));
      values[44] = decodeStrings(xorChars(""));
      values[45] = decodeStrings(xorChars(""));
      values[46] = decodeStrings(xorChars(""));
      values[47] = decodeStrings(xorChars(""));
      values[48] = decodeStrings(xorChars(""));
      values[49] = decodeStrings(xorChars(""));
      values[50] = decodeStrings(xorChars(""));
      values[51] = decodeStrings(xorChars(""));
      values[52] = decodeStrings(xorChars(""));
      values[53] = decodeStrings(xorChars(""));
      values[54] = decodeStrings(xorChars(""));
      values[55] = decodeStrings(xorChars(""));
      values[56] = decodeStrings(xorChars(""));
      values[57] = decodeStrings(xorChars(""));
      values[58] = decodeStrings(xorChars(""));
      values[59] = decodeStrings(xorChars(""));
      values[60] = decodeStrings(xorChars(""));
      values[61] = decodeStrings(xorChars(""));
      values[62] = decodeStrings(xorChars(""));
      values[63] = decodeStrings(xorChars(""));
      values[64] = decodeStrings(xorChars(""));
      values[65] = decodeStrings(xorChars(""));
      values[66] = decodeStrings(xorChars(""));
      values[67] = decodeStrings(xorChars(""));
      values[68] = decodeStrings(xorChars(""));
      values[69] = decodeStrings(xorChars(""));
      values[70] = decodeStrings(xorChars(""));
      values[71] = decodeStrings(xorChars(""));
      values[72] = decodeStrings(xorChars(""));
      values[73] = decodeStrings(xorChars(""));
      values[74] = decodeStrings(xorChars(""));
      values[75] = decodeStrings(xorChars(""));
      values[76] = decodeStrings(xorChars(""));
      values[77] = decodeStrings(xorChars(""));
      values[78] = decodeStrings(xorChars(""));
      values[79] = decodeStrings(xorChars(""));
      values[80] = decodeStrings(xorChars(""));
      values[81] = decodeStrings(xorChars(""));
      values[82] = decodeStrings(xorChars(""));
      values[83] = decodeStrings(xorChars(""));
      values[84] = decodeStrings(xorChars(""));
      values[85] = decodeStrings(xorChars(""));
      values[86] = decodeStrings(xorChars(""));
      values[87] = decodeStrings(xorChars(""));
      values[88] = decodeStrings(xorChars(""));
      values[89] = decodeStrings(xorChars(""));
      values[90] = decodeStrings(xorChars(""));
      values[91] = decodeStrings(xorChars(""));
      values[92] = decodeStrings(xorChars(""));
      values[93] = decodeStrings(xorChars(""));
      values[94] = decodeStrings(xorChars(""));
      values[95] = decodeStrings(xorChars(""));
      values[96] = decodeStrings(xorChars(""));
      values[97] = decodeStrings(xorChars(""));
      values[98] = decodeStrings(xorChars(""));
      values[99] = decodeStrings(xorChars(""));
      values[100] = decodeStrings(xorChars(""));
      values[101] = decodeStrings(xorChars(""));
      values[102] = decodeStrings(xorChars(""));
      values[103] = decodeStrings(xorChars(""));
      values[104] = decodeStrings(xorChars(""));
      values[105] = decodeStrings(xorChars(""));
      values[106] = decodeStrings(xorChars(""));
      values[107] = decodeStrings(xorChars(""));
      values[108] = decodeStrings(xorChars(""));
      values[109] = decodeStrings(xorChars(""));
      values[110] = decodeStrings(xorChars(""));
      values[111] = decodeStrings(xorChars(""));
      values[112] = decodeStrings(xorChars(""));
      values[113] = decodeStrings(xorChars(""));
      values[114] = decodeStrings(xorChars(""));
      values[115] = decodeStrings(xorChars(""));
      values[116] = decodeStrings(xorChars(""));
      values[117] = decodeStrings(xorChars(""));
      values[118] = decodeStrings(xorChars(""));
      values[119] = decodeStrings(xorChars(""));
      values[120] = decodeStrings(xorChars(""));
      values[121] = decodeStrings(xorChars(""));
      values[122] = decodeStrings(xorChars(""));
      values[123] = decodeStrings(xorChars(""));
      values[124] = decodeStrings(xorChars(""));
      values[125] = decodeStrings(xorChars(""));
      values[126] = decodeStrings(xorChars(""));
      values[127] = decodeStrings(xorChars(""));
      values[128] = decodeStrings(xorChars(""));
      values[129] = decodeStrings(xorChars(""));
      values[130] = decodeStrings(xorChars(""));
      values[131] = decodeStrings(xorChars(""));
      values[132] = decodeStrings(xorChars(""));
      values[133] = decodeStrings(xorChars(""));
      values[134] = decodeStrings(xorChars(""));
      values[135] = decodeStrings(xorChars(""));
      values[136] = decodeStrings(xorChars(""));
      values[137] = decodeStrings(xorChars(""));
      values[138] = decodeStrings(xorChars(""));
      values[139] = decodeStrings(xorChars(""));
      values[140] = decodeStrings(xorChars(""));
      values[141] = decodeStrings(xorChars(""));
      values[142] = decodeStrings(xorChars(""));
      values[143] = decodeStrings(xorChars(""));
      values[144] = decodeStrings(xorChars(""));
      values[145] = decodeStrings(xorChars(""));
      values[146] = decodeStrings(xorChars(""));
      values[147] = decodeStrings(xorChars(""));
      values[148] = decodeStrings(xorChars(""));
      values[149] = decodeStrings(xorChars(""));
      values[150] = decodeStrings(xorChars(""));
      values[151] = decodeStrings(xorChars(""));
      values[152] = decodeStrings(xorChars(""));
      values[153] = decodeStrings(xorChars(""));
      values[154] = decodeStrings(xorChars(""));
      values[155] = decodeStrings(xorChars(""));
      values[156] = decodeStrings(xorChars(""));
      values[157] = decodeStrings(xorChars(""));
      values[158] = decodeStrings(xorChars(""));
      values[159] = decodeStrings(xorChars(""));
      values[160] = decodeStrings(xorChars(""));
      values[161] = decodeStrings(xorChars(""));
      values[162] = decodeStrings(xorChars(""));
      values[163] = decodeStrings(xorChars(""));
      values[164] = decodeStrings(xorChars(""));
      values[165] = decodeStrings(xorChars(""));
      values[166] = decodeStrings(xorChars(""));
      values[167] = decodeStrings(xorChars(""));
      values[168] = decodeStrings(xorChars(""));
      values[169] = decodeStrings(xorChars(""));
      values[170] = decodeStrings(xorChars(""));
      values[171] = decodeStrings(xorChars(""));
      values[172] = decodeStrings(xorChars(""));
      values[173] = decodeStrings(xorChars(""));
      values[174] = decodeStrings(xorChars(""));
      values[175] = decodeStrings(xorChars(""));
      values[176] = decodeStrings(xorChars(""));
      values[177] = decodeStrings(xorChars(""));
      values[178] = decodeStrings(xorChars(""));
      values[179] = decodeStrings(xorChars(""));
      values[180] = decodeStrings(xorChars(""));
      values[181] = decodeStrings(xorChars(""));
      values[182] = decodeStrings(xorChars(""));
      values[183] = decodeStrings(xorChars(""));
      values[184] = decodeStrings(xorChars(""));
      values[185] = decodeStrings(xorChars(""));
      values[186] = decodeStrings(xorChars(""));
      values[187] = decodeStrings(xorChars(""));
      values[188] = decodeStrings(xorChars(""));
      values[189] = decodeStrings(xorChars(""));
      values[190] = decodeStrings(xorChars(""));
      values[191] = decodeStrings(xorChars(""));
      values[192] = decodeStrings(xorChars(""));
      values[193] = decodeStrings(xorChars(""));
      values[194] = decodeStrings(xorChars(""));
      // The table is published only after all entries are set.
      strings = values;
      emptyChars = new char[0];
   }
}
