/*
 * Runs one POP3 conversation over an accepted socket, entirely inside the constructor. The
 * constructor picks a Pop3Worker, whose settings are used for logging and host calls. greet then
 * opens the streams, sends a greeting and passes each client line to processLine until it returns
 * false. processLine splits the line and hands it to one handler per command word. The handlers
 * move the session from start to user to authenticated, and only the authenticated state may read
 * the message list that openInbox loads from the host. Deletions are only marked during the
 * session; handleQuit passes them to the host together with the names of the files that were
 * retrieved. When the conversation ends, the constructor's finally block closes the socket,
 * releases host resources and drops the user names this session registered in the shared table.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.smtp2.DotStuffingOutputStream;
import com.welrelor.mail.delivery.io.CrlfPrintWriter;
import com.welrelor.mail.delivery.io.SpoolEntry;
import com.welrelor.mail.delivery.io.SpoolMessage;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.mail.MessagingException;

class Pop3Session {
   // Fills index 0 and the slots of deleted messages, so message numbers start at 1.
   private static final SpoolEntry placeholder = new SpoolEntry() {
      // The accessors throw, so the loops and lookups below compare each entry with placeholder by
      // identity before calling getSize, getPop3Id or getFile.
      public String getPop3Id() throws Exception {
         throw new UnsupportedOperationException();
      }

      public File getFile() throws Exception {
         throw new UnsupportedOperationException();
      }

      public long getSize() throws Exception {
         throw new UnsupportedOperationException();
      }
   };
   // Users that currently have an authenticated session.
   private static Hashtable pendingUsers = new Hashtable();
   /**
    * Normal flow: START becomes USER after an accepted USER command, USER becomes AUTH after a
    * good password, and a failed password returns the session to START.
    */
   private static int STATE_START = 0;
   private static int STATE_USER = 1;
   private static int STATE_AUTH = 2;
   /**
    * Replies the handlers write on success and on any command refused in the current state; both
    * come from the static string table.
    */
   private static final String okResponse;
   private static final String errResponse;
   private Socket socket;
   private BufferedReader reader;
   private PrintWriter writer;
   private OutputStream output;
   /**
    * Passed to the host for the account and password checks and added to the log lines.
    */
   private String clientAddress;
   private int state;
   private String userName;
   private String folder;
   /**
    * Only the names this session itself put into pendingUsers, so releaseUsers removes those
    * entries and no others.
    */
   private ArrayList addedUsers;
   /**
    * The index is the POP3 message number: slot 0 and the slot of each deleted message hold
    * placeholder. openInbox replaces the whole list, and it becomes null if the host returns null.
    */
   private List messages = new ArrayList();
   /**
    * POP3 ids marked by the delete handler; they stay here until handleQuit passes them to the
    * host.
    */
   private Set deletedIds = new HashSet();
   /**
    * Created on the first retrieval and stays null until then; being a TreeSet, a file retrieved
    * twice is recorded once, and the names are kept in order.
    */
   private TreeSet savedFiles;
   private AbstractLogger logger;
   private int timeout = 20000;
   /**
    * A TLS connection uses the host's xmlRpcServer and any other connection uses httpGateway; this
    * worker's settings supply logging, the host name and the host checks.
    */
   private Pop3Worker worker;
   private MailServer settings;
   /**
    * Copied from the connection's TLS flag; handleUser refuses every USER command while this is
    * set and the host reports it is not licensed.
    */
   private boolean requiresLicense;
   /**
    * Handlers refer to replies and log text only by index into this array, so entries must keep
    * their positions.
    */
   private static String[] strings;

   static {
      // Each entry goes through prepare and then decode before it is stored, and the table is
      // published only after every slot is filled.
      String[] decoded = new String[51];
      errResponse = decode(prepare(""));
      okResponse = decode(prepare(""));
      decoded[0] = decode(prepare(""));
      decoded[1] = decode(prepare(""));
      decoded[2] = decode(prepare(""));
      decoded[3] = decode(prepare(""));
      decoded[4] = decode(prepare(""));
      decoded[5] = decode(prepare(""));
      decoded[6] = decode(prepare(""));
      decoded[7] = decode(prepare(""));
      decoded[8] = decode(prepare(""));
      decoded[9] = decode(prepare(""));
      decoded[10] = decode(prepare(""));
      decoded[11] = decode(prepare(""));
      decoded[12] = decode(prepare(""));
      decoded[13] = decode(prepare(""));
      decoded[14] = decode(prepare(""));
      decoded[15] = decode(prepare(""));
      decoded[16] = decode(prepare(""));
      decoded[17] = decode(prepare(""));
      decoded[18] = decode(prepare(""));
      decoded[19] = decode(prepare(""));
      decoded[20] = decode(prepare(""));
      decoded[21] = decode(prepare(""));
      decoded[22] = decode(prepare(""));
      decoded[23] = decode(prepare(""));
      decoded[24] = decode(prepare(""));
      decoded[25] = decode(prepare(""));
      decoded[26] = decode(prepare(""));
      decoded[27] = decode(prepare(""));
      decoded[28] = decode(prepare(""));
      decoded[29] = decode(prepare(""));
      decoded[30] = decode(prepare(""));
      decoded[31] = decode(prepare(""));
      decoded[32] = decode(prepare(""));
      decoded[33] = decode(prepare(""));
      decoded[34] = decode(prepare(""));
      decoded[35] = decode(prepare(""));
      decoded[36] = decode(prepare(""));
      decoded[37] = decode(prepare(""));
      decoded[38] = decode(prepare(""));
      decoded[39] = decode(prepare(""));
      decoded[40] = decode(prepare(""));
      decoded[41] = decode(prepare(""));
      decoded[42] = decode(prepare(""));
      decoded[43] = decode(prepare(""));
      decoded[44] = decode(prepare(""));
      decoded[45] = decode(prepare(""));
      decoded[46] = decode(prepare(""));
      decoded[47] = decode(prepare(""));
      decoded[48] = decode(prepare(""));
      decoded[49] = decode(prepare(""));
      decoded[50] = decode(prepare(""));
      strings = decoded;
   }

   /**
    * Removes each name this session registered from the shared table and then empties the list. It
    * runs after QUIT and again in the constructor's finally block; the second call finds an empty
    * list and does nothing.
    */
   private void releaseUsers() {
      boolean breakLoops = MailServer.breakLoops;
      if (this.addedUsers != null) {
         for (Object user : this.addedUsers) {
            pendingUsers.remove((String) user);
            if (breakLoops) {
               break;
            }
         }

         this.addedUsers.clear();
      }

   }

   /**
    * greet returns only after the client quits or the connection fails, so the whole session runs
    * here. The finally block runs even when greet throws. Each cleanup step has its own catch, so
    * a failure in one step does not skip the steps after it.
    */
   Pop3Session(SocketConnection connection) throws Exception {
      try {
         this.socket = connection.getSocket();
         this.settings = MailServer.getInstance();
         // In the normal path, a TLS connection both requires a licensed host for USER and uses
         // the xmlRpcServer worker.
         this.requiresLicense = connection.isTls();
         if (this.requiresLicense) {
            this.worker = this.settings.xmlRpcServer;
            if (MailServer.breakLoops) {
               this.worker = this.settings.httpGateway;
            }
         } else {
            this.worker = this.settings.httpGateway;
         }

         this.greet();
      } finally {
         // greet may already have closed the socket, and closing an already closed java.net.Socket
         // has no effect.
         if (this.socket != null) {
            try {
               this.socket.close();
            } catch (Throwable e) {
               AbstractLogger.getInstance().logMessageAt(0, strings[43]);
               AbstractLogger.getInstance().logErrorAt(0, e);
            }
         }

         try {
            // Runs after the socket is closed, whether the session ended cleanly or not.
            MailServer.getInstance().host.releaseResources();
         } catch (Throwable e) {
            AbstractLogger.getInstance().logErrorAt(0, e);
         }

         try {
            // Covers a client that drops the connection without QUIT, so its name does not stay in
            // pendingUsers.
            this.releaseUsers();
         } catch (Throwable e) {
            AbstractLogger.getInstance().logErrorAt(0, e);
         }

      }

   }

   /**
    * If the streams cannot be set up, the error is logged, the socket is closed and the method
    * returns without sending a greeting. Otherwise it sends the greeting, which carries the
    * worker's host name and the local domain, and reads lines until processLine returns false.
    */
   private void greet() throws IOException {
      boolean breakLoops = MailServer.breakLoops;

      try {
         this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
         // The raw stream is kept beside the writer because the retrieve and top handlers write
         // file bytes and the terminator bytes to it directly.
         this.output = this.socket.getOutputStream();
         this.writer = new CrlfPrintWriter(this.output, true);
         this.clientAddress = this.socket.getInetAddress().getHostAddress();
      } catch (Throwable e) {
         this.worker.settings.logErrorException(142, strings[14] + e.getMessage(), e);

         try {
            this.socket.close();
         } catch (Throwable closeError) {
            this.worker.settings.logException(142, strings[9] + closeError.getMessage(), closeError);
         }

         return;
      }

      this.worker.settings.logDebug(148, strings[16] + this.clientAddress);

      try {
         // The user name starts as a fixed table string until the USER command replaces it.
         this.state = STATE_START;
         this.userName = strings[7];
         this.writer.println(strings[6] + this.worker.settings.hostName + strings[10] + this.settings.localDomain + strings[13]);

         // readLine returns null at end of stream, and processLine answers false to that, so a
         // client that disconnects ends the loop here.
         while(this.processLine(this.reader.readLine())) {
            if (breakLoops) {
               break;
            }
         }

         this.socket.close();
         this.worker.settings.logDebug(148, strings[8]);
      } catch (Exception e) {
         this.writer.println(strings[12]);
         this.writer.flush();
         this.worker.settings.logException(142, strings[15] + this.clientAddress + strings[11] + e.getMessage(), e);

         try {
            this.socket.close();
         } catch (Throwable closeError) {
            this.worker.settings.logException(142, strings[9] + closeError.getMessage(), closeError);
         }
      }

   }

   /**
    * Inserting placeholder at 0 makes message n sit at index n: a host list of three entries
    * becomes size four, with messages 1 to 3. If the host returns null, messages stays null and
    * the next listing command throws inside processLine, which ends the session.
    */
   private void openInbox() throws Exception {
      this.messages = MailServer.getInstance().host.getInbox(this.userName);
      if (this.messages != null) {
         this.messages.add(0, placeholder);
      }

   }

   /**
    * Returns true to keep reading. A null line ends the session, and a blank line is ignored.
    * Otherwise the line is split into a command and at most two arguments, and any further tokens
    * are dropped. Any Throwable from a handler is logged and answered with strings[35], and the
    * session ends.
    */
   private boolean processLine(String commandLine) {
      boolean breakLoops = MailServer.breakLoops;

      try {
         if (commandLine == null) {
            return false;
         }

         // The password line is logged without its argument.
         logged: {
            // The match is case-insensitive and checks only the start of the trimmed line, so any
            // line that begins with the password command word is logged without its text.
            if (commandLine.trim().regionMatches(true, 0, strings[29], 0, strings[29].length())) {
               this.worker.settings.logDebug(148, strings[37]);
               if (!breakLoops) {
                  break logged;
               }
            }

            this.worker.settings.logDebug(148, strings[39] + commandLine);
         }

         String line = commandLine.trim();
         // StringTokenizer skips runs of spaces, so "RETR  3 a b" gives command RETR, param1 "3"
         // and param2 "a", and drops "b". Tabs are not separators.
         StringTokenizer tokenizer = new StringTokenizer(line, " ");
         int tokenCount = tokenizer.countTokens();
         if (tokenCount == 0) {
            return true;
         }

         String command = line;
         if (tokenCount > 0) {
            command = tokenizer.nextToken();
         }

         String param1 = (String)null;
         if (tokenCount > 1) {
            param1 = tokenizer.nextToken();
         }

         String param2 = (String)null;
         if (tokenCount > 2) {
            param2 = tokenizer.nextToken();
         }

         // The first command word that matches wins; any word not in the list goes to
         // handleUnknown.
         dispatched: {
            if (command.equalsIgnoreCase(strings[36])) {
               this.handleUser(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            if (command.equalsIgnoreCase(strings[29])) {
               this.handlePass(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            if (command.equalsIgnoreCase(strings[33])) {
               this.handleStat(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            if (command.equalsIgnoreCase(strings[27])) {
               this.handleList(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            if (command.equalsIgnoreCase(strings[28])) {
               this.handleUidl(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            if (command.equalsIgnoreCase(strings[30])) {
               this.handleOpen(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            if (command.equalsIgnoreCase(strings[26])) {
               this.handleDelete(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            if (command.equalsIgnoreCase(strings[32])) {
               this.handleNoop(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            if (command.equalsIgnoreCase(strings[34])) {
               this.handleRetrieve(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            if (command.equalsIgnoreCase(strings[31])) {
               this.handleTop(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            if (command.equalsIgnoreCase(strings[38])) {
               this.handleQuit(command, param1, param2);
               if (!breakLoops) {
                  break dispatched;
               }
            }

            this.handleUnknown(command, param1, param2);
         }

         // The session continues unless the command was the one sent to handleQuit. That
         // comparison is made again here, so the session ends even when handleQuit replied only
         // with the goodbye line in START or USER state.
         return !command.equalsIgnoreCase(strings[38]);
      } catch (Throwable e) {
         AbstractLogger.getInstance().logErrorAt(0, e);
         this.writer.println(strings[35]);
         return false;
      }
   }

   /**
    * Accepted only in START with an argument. The name is lower-cased before the host checks it
    * for the client address, and a non-null result is the refusal reason, sent after strings[1]
    * with the state left unchanged. A second USER while in USER state gets errResponse, so the
    * client must fail a password to choose a different name.
    */
   private void handleUser(String command, String userArg, String extra) {
      if (this.requiresLicense && !this.worker.settings.host.isLicensed()) {
         this.writer.println(strings[0]);
         return;
      }

      if (this.state == STATE_START && userArg != null) {
         this.userName = userArg.toLowerCase();
         String accountError = this.worker.settings.host.isValidUserAccount(this.userName, this.clientAddress);
         if (accountError != null) {
            this.writer.println(strings[1] + accountError);
            return;
         }

         this.state = STATE_USER;
         this.writer.println(okResponse);
         if (!MailServer.breakLoops) {
            return;
         }
      }

      this.writer.println(errResponse);
   }

   /**
    * Accepted only in USER state with a password argument. auhenticateUser returns null on success
    * and a reason otherwise. On success the name is registered in pendingUsers unless it is
    * already there. In that case strings[45] is sent, but login still proceeds and this session
    * does not own the entry, so its releaseUsers leaves it in place. On failure the state returns
    * to START and the client must send USER again.
    */
   private void handlePass(String command, String passwordArg, String extra) throws Exception {
      boolean breakLoops = MailServer.breakLoops;
      if (this.state == STATE_USER && passwordArg != null) {
         String authError = this.settings.host.auhenticateUser(this.userName, passwordArg, strings[47], this.clientAddress);
         authenticated: {
            if (authError == null) {
               Log.logLevel(142, strings[46] + this.userName + strings[49] + this.clientAddress + strings[48] + this.requiresLicense + "");
               registered: {
                  if (pendingUsers.containsKey(this.userName)) {
                     this.writer.println(strings[45]);
                     if (!breakLoops) {
                        break registered;
                     }
                  }

                  if (this.addedUsers == null) {
                     this.addedUsers = new ArrayList(2);
                  }

                  this.addedUsers.add(this.userName);
                  pendingUsers.put(this.userName, this.userName);
               }

               this.state = STATE_AUTH;
               this.writer.println(strings[44] + this.userName);
               // The inbox is loaded after the success reply is sent; if loading throws, the
               // exception reaches processLine, which ends the session.
               this.openInbox();
               if (!breakLoops) {
                  break authenticated;
               }
            }

            this.state = STATE_START;
            this.writer.println(strings[1] + authError);
         }

         if (!breakLoops) {
            return;
         }
      }

      this.writer.println(errResponse);
   }

   /**
    * Counts and sums the sizes of the non-placeholder entries. For [placeholder, 100, placeholder,
    * 250] it replies with count 2 and size 350. If getSize fails, the error is logged and rethrown
    * as MessagingException, so the client gets errResponse instead of partial totals.
    */
   private void handleStat(String commandXX, String recipentArg, String extra) {
      boolean breakLoops = MailServer.breakLoops;
      if (this.state == STATE_AUTH) {
         long size = 0L;
         int count = 0;

         try {
            for (Object item : this.messages) {
               SpoolEntry message = (SpoolEntry) item;
               if (message != placeholder) {
                  try {
                     size += message.getSize();
                     ++count;
                  } catch (Exception e) {
                     Log.logErrorWithCode(0, 142, e);
                     throw new MessagingException(strings[50] + e.getMessage());
                  }
               }

               if (breakLoops) {
                  break;
               }
            }

            this.writer.println(strings[6] + count + " " + size);
         } catch (MessagingException e) {
            this.writer.println(errResponse);
         }

         if (!breakLoops) {
            return;
         }
      }

      this.writer.println(errResponse);
   }

   /**
    * With no argument it sends the totals line, then one "n size" line for each live message, then
    * an empty line. Numbers are the list indices, so after message 2 is deleted the lines are "1
    * ..." and "3 ...". With an argument it answers for that one number, and a deleted message or 0
    * gets strings[4] + n + strings[5].
    */
   private void handleList(String commandXX, String recipentArg, String extra) throws Exception {
      boolean breakLoops = MailServer.breakLoops;
      if (this.state == STATE_AUTH) {
         if (recipentArg == null) {
            long size = 0L;
            int count = 0;

            try {
               for (Object item : this.messages) {
                  SpoolEntry message = (SpoolEntry) item;
                  if (message != placeholder) {
                     size += message.getSize();
                     ++count;
                  }

                  if (breakLoops) {
                     break;
                  }
               }

               this.writer.println(strings[6] + count + " " + size);
               int index = 0;

               for (Object item : this.messages) {
                  SpoolEntry message = (SpoolEntry) item;
                  if (message != placeholder) {
                     this.writer.println(index + " " + message.getSize());
                  }

                  ++index;
                  if (breakLoops) {
                     break;
                  }
               }

               this.writer.println("");
            } catch (MessagingException e) {
               this.writer.println(errResponse);
            }

            if (!breakLoops) {
               return;
            }
         }

         // In the normal path this is reached only when an argument was given.
         int position = 0;

         answered: {
            try {
               position = Integer.parseInt(recipentArg);
               SpoolEntry message = (SpoolEntry)this.messages.get(position);
               if (message != placeholder) {
                  this.writer.println(strings[6] + position + " " + message.getSize());
                  if (!breakLoops) {
                     break answered;
                  }
               }

               this.writer.println(strings[4] + position + strings[5]);
            } catch (ArrayIndexOutOfBoundsException e) {
               this.writer.println(strings[4] + position + strings[5]);
            } catch (NumberFormatException e) {
               this.writer.println(strings[1] + recipentArg + strings[2]);
            } catch (MessagingException e) {
               this.writer.println(errResponse);
            }
         }

         if (!breakLoops) {
            return;
         }
      }

      this.writer.println(errResponse);
   }

   /**
    * Works like LIST but reports getPop3Id instead of the size. In the single-message form an
    * explicit bound check comes before get. With size 3 (placeholder plus two messages), "UIDL 3"
    * hits 3 >= 3 and gets the no-such-message reply.
    */
   private void handleUidl(String commandXX, String recipentArg, String extra) throws Exception {
      boolean breakLoops = MailServer.breakLoops;
      if (this.state == STATE_AUTH) {
         if (recipentArg == null) {
            // strings[3] opens the multi-line listing before the per-message lines.
            this.writer.println(strings[3]);
            int index = 0;

            for (Object item : this.messages) {
               SpoolEntry message = (SpoolEntry) item;
               if (message != placeholder) {
                  this.writer.println(index + " " + message.getPop3Id());
               }

               ++index;
               if (breakLoops) {
                  break;
               }
            }

            this.writer.println("");
            if (!breakLoops) {
               return;
            }
         }

         int position = 0;

         answered: {
            try {
               position = Integer.parseInt(recipentArg);
               if (position >= this.messages.size()) {
                  this.writer.println(strings[4] + position + strings[5]);
                  if (!breakLoops) {
                     break answered;
                  }
               }

               SpoolEntry message = (SpoolEntry)this.messages.get(position);
               if (message != placeholder) {
                  this.writer.println(strings[6] + position + " " + message.getPop3Id());
                  if (!breakLoops) {
                     break answered;
                  }
               }

               this.writer.println(strings[4] + position + strings[5]);
            } catch (ArrayIndexOutOfBoundsException e) {
               this.writer.println(strings[4] + position + strings[5]);
            } catch (NumberFormatException e) {
               this.writer.println(strings[1] + recipentArg + strings[2]);
            }
         }

         if (!breakLoops) {
            return;
         }
      }

      this.writer.println(errResponse);
   }

   /**
    * Re-reads the whole list from the host and re-inserts the slot 0 placeholder. Slots marked
    * deleted are replaced by whatever the host returns, while deletedIds is kept unchanged.
    */
   private void handleOpen(String commandXX, String recipentArg, String extra) throws Exception {
      if (this.state == STATE_AUTH) {
         this.openInbox();
         this.writer.println(okResponse);
         if (!MailServer.breakLoops) {
            return;
         }
      }

      this.writer.println(errResponse);
   }

   /**
    * Only marks the message. Its slot becomes placeholder, so later commands treat it as absent,
    * and its POP3 id is kept for handleQuit. A missing or non-numeric argument makes parseInt
    * throw, which is answered with strings[18]. Deleting 0 or an already deleted message gets the
    * no-such-message reply.
    */
   private void handleDelete(String commandXX, String recipentArg, String extra) throws Exception {
      boolean breakLoops = MailServer.breakLoops;
      if (this.state == STATE_AUTH) {
         int messageIndex;

         try {
            messageIndex = Integer.parseInt(recipentArg);
         } catch (Exception e) {
            this.writer.println(strings[18]);
            return;
         }

         try {
            SpoolEntry message = (SpoolEntry)this.messages.get(messageIndex);
            if (message == placeholder) {
               this.writer.println(strings[4] + messageIndex + strings[5]);
               if (breakLoops) {
                  this.messages.set(messageIndex, placeholder);
                  this.deletedIds.add(message.getPop3Id());
                  this.writer.println(strings[17]);
               }
            } else {
               // The id is read from the entry still held in the local variable, after its slot
               // has been overwritten.
               this.messages.set(messageIndex, placeholder);
               this.deletedIds.add(message.getPop3Id());
               this.writer.println(strings[17]);
            }
         } catch (ArrayIndexOutOfBoundsException e) {
            this.writer.println(strings[4] + messageIndex + strings[5]);
         }

         if (!breakLoops) {
            return;
         }
      }

      this.writer.println(errResponse);
   }

   /**
    * Answers okResponse only in AUTH state; before login it answers errResponse.
    */
   private void handleNoop(String commandXX, String recipentArg, String extra) {
      if (this.state == STATE_AUTH) {
         this.writer.println(okResponse);
         if (!MailServer.breakLoops) {
            return;
         }
      }

      this.writer.println(errResponse);
   }

   /**
    * A missing argument makes trim throw NullPointerException, which the catch of Exception
    * answers with strings[23], the same as a non-numeric one. For a live message it sends
    * strings[19], copies the file through DotStuffingOutputStream straight to the raw socket
    * stream, and then writes SpoolMessage.EMPTY_BYTES.
    */
   private void handleRetrieve(String commandXX, String recipentArg, String extra) throws Exception {
      boolean breakLoops = MailServer.breakLoops;
      if (this.state == STATE_AUTH) {
         int messageIndex;

         try {
            messageIndex = Integer.parseInt(recipentArg.trim());
         } catch (Exception e) {
            this.writer.println(strings[23]);
            return;
         }

         sent: {
            try {
               SpoolEntry entry = (SpoolEntry)this.messages.get(messageIndex);
               if (entry != placeholder) {
                  this.writer.println(strings[19]);
                  StreamCopier copier = StreamCopier.getInstance();
                  FileInputStream fis = null;

                  try {
                     File file = entry.getFile();
                     if (file == null) {
                        throw new IOException(strings[22] + entry.getPop3Id() + "");
                     }

                     fis = new FileInputStream(file);
                     copier.copyBuffered(fis, new DotStuffingOutputStream(this.output));
                  } finally {
                     // Closes the file whether or not the copy succeeded.
                     StreamUtils.closeQuietly(fis);
                  }

                  this.output.write(SpoolMessage.EMPTY_BYTES);
                  if (this.savedFiles == null) {
                     this.savedFiles = new TreeSet();
                  }

                  // Records the file name only after the whole message and terminator have been
                  // written; handleQuit passes this set to the host.
                  this.savedFiles.add(entry.getFile().getName());
                  if (!breakLoops) {
                     break sent;
                  }
               }

               this.writer.println(strings[4] + messageIndex + strings[20]);
            } catch (IOException e) {
               Log.logErrorAtLevel(142, e);
               this.writer.println(strings[21]);
            } catch (ArrayIndexOutOfBoundsException e) {
               this.writer.println(strings[4] + messageIndex + strings[5]);
            }
         }

         if (!breakLoops) {
            return;
         }
      }

      this.writer.println(errResponse);
   }

   /**
    * Needs both numbers; a missing one makes parseInt(null) throw NumberFormatException, answered
    * with strings[25]. It sends the header lines up to the first empty line, then one empty line,
    * then at most the requested number of body lines. For "TOP 1 2" on a message with five body
    * lines, the client gets the headers, a blank line and two body lines. A count of 0 or below
    * sends no body lines.
    */
   private void handleTop(String commandXX, String recipentArg, String lineArg) throws Exception {
      boolean breakLoops = MailServer.breakLoops;
      if (this.state == STATE_AUTH) {
         int messageIndex;
         int lines;

         try {
            messageIndex = Integer.parseInt(recipentArg);
            lines = Integer.parseInt(lineArg);
         } catch (NumberFormatException e) {
            this.writer.println(strings[25]);
            return;
         }

         sent: {
            try {
               SpoolEntry message = (SpoolEntry)this.messages.get(messageIndex);
               if (message != placeholder) {
                  this.writer.println(strings[19]);
                  InputStream fis = null;

                  try {
                     File file = message.getFile();
                     fis = new FileInputStream(file);
                     DataInputStream reader = new DataInputStream(fis);

                     // Headers up to the first empty line, then the requested number of body lines.
                     String line = reader.readLine();
                     while (line != null && line.length() > 0) {
                        this.writer.println(line);
                        line = reader.readLine();
                        if (breakLoops) {
                           break;
                        }
                     }

                     this.writer.println();
                     int lineCount = 0;
                     line = reader.readLine();
                     while (line != null && lineCount < lines) {
                        this.writer.println(line);
                        line = reader.readLine();
                        ++lineCount;
                        if (breakLoops) {
                           break;
                        }
                     }
                  } finally {
                     // A failure to close is only logged, so the terminator bytes are still
                     // written afterwards.
                     if (fis != null) {
                        try {
                           fis.close();
                        } catch (Exception e) {
                           AbstractLogger.getInstance().logErrorAt(0, e);
                        }
                     }

                  }

                  this.output.write(SpoolMessage.EMPTY_BYTES);
                  if (!breakLoops) {
                     break sent;
                  }
               }

               this.writer.println(strings[4] + messageIndex + strings[24]);
            } catch (IOException e) {
               this.writer.println(strings[21]);
            } catch (ArrayIndexOutOfBoundsException e) {
               this.writer.println(strings[4] + messageIndex + strings[5]);
            }
         }

         if (!breakLoops) {
            return;
         }
      }

      this.writer.println(errResponse);
   }

   /**
    * After login it passes the marked POP3 ids to the host, if there are any, and then calls
    * notifyPOP3End with savedFiles, which is null if nothing was retrieved. It then sends the
    * goodbye, releases this session's user names and clears the user name. Before login only the
    * goodbye is sent. In both cases processLine ends the session afterwards.
    */
   private void handleQuit(String commandXX, String recipentArg, String extra) throws Exception {
      if (this.state != STATE_START && this.state != STATE_USER) {
         if (this.deletedIds.size() > 0) {
            Log.logLevel(142, strings[42] + this.deletedIds.size() + strings[40] + this.userName);
            this.settings.host.deletePop3Ids(this.userName, this.deletedIds);
         }

         this.settings.host.notifyPOP3End(this.userName, this.savedFiles);
         this.writer.println(strings[6] + this.settings.localDomain + strings[41]);
         this.releaseUsers();
         this.userName = null;
         this.folder = null;
      } else {
         this.writer.println(strings[6] + this.settings.localDomain + strings[41]);
      }
   }

   /**
    * Any command word not matched in processLine lands here; the reply is errResponse and the
    * session continues.
    */
   private void handleUnknown(String commandXX, String recipentArg, String extra) {
      this.writer.println(errResponse);
   }

   /**
    * Strings of two or more characters pass through unchanged; a one-character string gets one
    * extra XOR of its first character with 0x12 before decode runs.
    */
   private static char[] prepare(String value) {
      char[] chars = value.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 0x12;
      }

      return chars;
   }

   // Undoes the XOR masking of the string table.
   private static String decode(char[] chars) {
      // The key depends only on the position modulo 5, so positions 0, 5 and 10 share one key and
      // positions 1, 6 and 11 the next. For example, position 7 uses the key for 7 % 5 = 2. XOR
      // with the same key twice restores the input, and the result is interned so equal strings
      // share one instance.
      int length = chars.length;
      for (int index = 0; index < length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 30;
               break;
            case 1:
               key = 57;
               break;
            case 2:
               key = 58;
               break;
            case 3:
               key = 76;
               break;
            default:
               key = 18;
               break;
         }

         chars[index] = (char) (chars[index] ^ key);
      }

      return new String(chars).intern();
   }
}
