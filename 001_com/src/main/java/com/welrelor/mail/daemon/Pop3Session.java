/*
 * Carries one POP3 conversation from greeting to close on the calling thread. The constructor
 * takes the socket from a PendingConnection and runs serve, which sends the greeting and hands
 * each client line to processLine; that splits it into a command and up to two arguments and calls
 * the matching handler. A good USER then PASS moves the session into the transaction state, claims
 * the mailbox in a table shared by all sessions and loads its messages. DELE only marks messages,
 * QUIT removes their files, and the mailbox claim is dropped at QUIT and when the constructor
 * ends.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.CrLf;
import com.welrelor.mail.encoding.LineWriter;
import com.welrelor.mail.encoding.StoredMessage;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.StreamCopier;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.mail.MessagingException;

class Pop3Session {
   private boolean sslEnabled;
   private MailServer server;
   private ServiceThread daemon;
   private int timeoutMillis = 1000*20;
   private LeveledLogger logger;
   /**
    * Messages marked by DELE in this session, created on the first mark; their files are deleted
    * only by QUIT, and RSET empties it.
    */
   private ArrayList deletedMessages;
   /**
    * Holds message number n at index n; slot 0 and every slot marked by DELE hold the EMPTY
    * sentinel, so numbers never shift within a session.
    */
   private ArrayList messages = new ArrayList();
   /**
    * Mailbox names this session has entered into mailboxesInUse, so releaseMailboxes can remove
    * exactly those.
    */
   private ArrayList openMailboxes;
   private String mailboxName;
   private String userName;
   /**
    * One of STATE_INITIAL, STATE_USER or STATE_TRANSACTION; every mailbox command answers -ERR
    * unless it is STATE_TRANSACTION.
    */
   private int state;
   private String clientAddress;
   private String clientHost;
   private OutputStream output;
   private PrintWriter writer;
   private BufferedReader reader;
   private Socket socket;
   private String banner = "ValnoRel POP3 Server 1.0";
   private static final String ERR_RESPONSE = "-ERR";
   private static final String OK_RESPONSE = "+OK";
   private static int STATE_TRANSACTION = 2;
   private static int STATE_USER = 1;
   private static int STATE_INITIAL = 0;
   /**
    * Shared by all sessions: a mailbox name is present while some session holds it, and
    * Hashtable's synchronized put makes claiming it a single step.
    */
   private static Hashtable mailboxesInUse;
   /**
    * Compared by identity to mark the placeholder and deleted slots in messages.
    */
   private static final StoredMessage EMPTY;

   private void handleUnknown(String command, String argument, String secondArgument) {
      writer.println("-ERR");
   }

   private void quit(String command, String argument, String secondArgument) {
      // QUIT before login only says goodbye; in the transaction state it first deletes the files
      // of the messages marked by DELE.
      if(state != STATE_INITIAL && state != STATE_USER) {
         boolean allRemoved = true;
         ArrayList removedNames = new ArrayList();
         if(deletedMessages != null) {
            Iterator iterator = deletedMessages.iterator();

            while(iterator.hasNext()) {
               StoredMessage message = (StoredMessage)iterator.next();

               try {
                  File file = message.getFile();
                  removedNames.add(file.getName());
                  // A failed delete is turned into an exception so the shared catch logs it and
                  // clears allRemoved, and the loop still goes on to the next message.
                  if(!file.delete()) {
                     throw new Exception("Could not delete " + message.getFile().getAbsolutePath());
                  }
               } catch (Throwable e) {
                  LeveledLogger.getInstance().log(0, e);
                  allRemoved = false;
               }
            }

            String[] names = new String[removedNames.size()];
            names = (String[])removedNames.toArray(names);
            server.settings.notifyPOP3Action(2, names);
         }

         // The reply is -ERR if any single file could not be removed, but the session ends either
         // way because processLine returns false after QUIT.
         if(allRemoved) {
            writer.println("+OK ValnoRel POP3 Server signing off.");
         } else {
            writer.println("-ERR Some deleted messages were not removed");
         }

         // The mailbox claim is dropped here so another client can log in at once, before the
         // socket is closed.
         this.releaseMailboxes();
         userName = null;
         mailboxName = null;
      } else {
         writer.println("+OK ValnoRel POP3 Server signing off.");
      }
   }

   private void top(String command, String argument, String secondArgument) {
      // TOP n k sends the headers of message n, a blank line and then at most k body lines.
      if(state != STATE_TRANSACTION) {
         writer.println("-ERR");
      } else {
         int messageNumber = 0;
         int lineCount = 0;

         try {
            messageNumber = Integer.parseInt(argument);
            lineCount = Integer.parseInt(secondArgument);
         } catch (NumberFormatException e) {
            writer.println("-ERR Usage: TOP [mail number] [Line number]");
            return;
         }

         try {
            // Index 0 holds EMPTY, so TOP 0 is answered as already deleted; a number past the end
            // or a negative one raises IndexOutOfBoundsException, caught below.
            StoredMessage message = (StoredMessage)messages.get(messageNumber);
            if(message != EMPTY) {
               writer.println("+OK Message follows");
               InputStream stream = null;

               try {
                  stream = message.openBody();
                  DataInputStream dataStream = new DataInputStream(stream);
                  String line = dataStream.readLine();

                  // headers up to the first blank line, then the requested number of body lines
                  while(true) {
                     // An empty line or the end of the stream ends the header part; with no blank
                     // line in the message only the headers and one blank line are sent.
                     if(line == null || line.length() <= 0) {
                        writer.println();
                        line = dataStream.readLine();

                        // Example: TOP 3 2 on a message with four headers and ten body lines
                        // writes the four header lines, a blank line and the first two body lines.
                        for(int count = 0; line != null && count < lineCount; ++count) {
                           writer.println(line);
                           line = dataStream.readLine();
                        }
                        break;
                     }

                     writer.println(line);
                     line = dataStream.readLine();
                  }
               } finally {
                  if(stream != null) {
                     try {
                        stream.close();
                     } catch (Exception e) {
                        LeveledLogger.getInstance().log(0, e);
                     }
                  }

               }

               // The terminator is written to the raw stream, after the lines sent through writer.
               output.write(CrLf.MESSAGE_END);
            } else {
               writer.println("-ERR Message (" + messageNumber + ") already deleted.");
            }
         } catch (IOException e) {
            writer.println("-ERR Error while retrieving message.");
         } catch (IndexOutOfBoundsException e) {
            writer.println("-ERR Message (" + messageNumber + ") does not exist.");
         }

      }
   }

   private void retr(String command, String argument, String secondArgument) {
      if(state != STATE_TRANSACTION) {
         writer.println("-ERR");
      } else {
         int messageNumber = 0;

         try {
            // A missing argument makes trim throw, which the broad catch turns into the usage
            // reply just like a non-number.
            messageNumber = Integer.parseInt(argument.trim());
         } catch (Exception e) {
            writer.println("-ERR Usage: RETR [mail number]");
            return;
         }

         try {
            StoredMessage message = (StoredMessage)this.messages.get(messageNumber);
            if(message != EMPTY) {
               writer.println("+OK Message follows");
               StreamCopier copier = StreamCopier.getInstance();
               InputStream stream = null;

               try {
                  stream = message.openBody();
                  // The body is copied byte for byte to the raw output rather than line by line
                  // through writer.
                  copier.copy(stream, output);
               } finally {
                  if(stream != null) {
                     try {
                        stream.close();
                     } catch (Exception e) {
                        LeveledLogger.getInstance().log(0, e);
                     }
                  }

               }

               output.write(CrLf.MESSAGE_END);
               // Only a message whose body was fully copied is passed on to notifyPOP3Action, by
               // its file name.
               String[] names = new String[]{message.getFile().getName()};
               server.settings.notifyPOP3Action(1, names);
            } else {
               writer.println("-ERR Message (" + messageNumber + ") deleted.");
            }
         } catch (IOException e) {
            writer.println("-ERR Error while retrieving message.");
         } catch (IndexOutOfBoundsException e) {
            writer.println("-ERR Message (" + messageNumber + ") does not exist.");
         }

      }
   }

   private void noop(String command, String argument, String secondArgument) {
      if(state == STATE_TRANSACTION) {
         writer.println("+OK");
      } else {
         writer.println("-ERR");
      }

   }

   private void dele(String command, String argument, String secondArgument) {
      if(state != STATE_TRANSACTION) {
         writer.println("-ERR");
      } else {
         int messageNumber = 0;

         try {
            messageNumber = Integer.parseInt(argument);
         } catch (Exception e) {
            writer.println("-ERR Usage: DELE [mail number]");
            return;
         }

         try {
            StoredMessage message = (StoredMessage)messages.get(messageNumber);
            // Slot 0 and already marked messages hold EMPTY, so DELE 0 and a second DELE of the
            // same number both answer does not exist.
            if(message == EMPTY) {
               writer.println("-ERR Message (" + messageNumber + ") does not exist.");
            } else {
               // Putting EMPTY in the slot hides the message from STAT, LIST, UIDL, RETR and TOP
               // while keeping all other numbers; the file stays on disk until QUIT.
               messages.set(messageNumber, EMPTY);
               if(deletedMessages == null) {
                  deletedMessages = new ArrayList();
               }

               deletedMessages.add(message);
               writer.println("+OK Message removed");
            }
         } catch (IndexOutOfBoundsException e) {
            writer.println("-ERR Message (" + messageNumber + ") does not exist.");
         }

      }
   }

   private void rset(String command, String argument, String secondArgument) throws Exception {
      if(state != STATE_TRANSACTION) {
         writer.println("-ERR");
      } else {
         // Clearing the marks and reloading from the store brings back every marked message, since
         // no file is removed before QUIT.
         if(deletedMessages != null) {
            deletedMessages.clear();
         }

         this.loadMessages();
         writer.println("+OK");
      }
   }

   private void uidl(String command, String argument, String secondArgument) {
      if(state != STATE_TRANSACTION) {
         writer.println("-ERR");
      } else if(argument == null) {
         writer.println("+OK unique-id listing follows");
         int messageNumber = 0;
         Iterator iterator = messages.iterator();

         while(iterator.hasNext()) {
            StoredMessage message = (StoredMessage)iterator.next();
            if(message != EMPTY) {
               writer.println("" + messageNumber + " " + message.getInfo().getEnvelopeSender());
            }

            ++messageNumber;
         }

         writer.println(".");
      } else {
         int messageNumber = 0;

         try {
            messageNumber = Integer.parseInt(argument);
            StoredMessage message = (StoredMessage)messages.get(messageNumber);
            if(message != EMPTY) {
               writer.println("+OK " + messageNumber + " " + message.getInfo().getEnvelopeSender());
            } else {
               writer.println("-ERR Message (" + messageNumber + ") does not exist.");
            }
         } catch (IndexOutOfBoundsException e) {
            writer.println("-ERR Message (" + messageNumber + ") does not exist.");
         } catch (NumberFormatException e) {
            writer.println("-ERR " + argument + " is not a valid number");
         }

      }
   }

   private void list(String command, String argument, String secondArgument) {
      if(state != STATE_TRANSACTION) {
         writer.println("-ERR");
      } else if(argument == null) {
         long totalSize = 0L;
         int count = 0;

         try {
            Iterator iterator = messages.iterator();

            while(iterator.hasNext()) {
               StoredMessage message = (StoredMessage)iterator.next();
               if(message != EMPTY) {
                  totalSize += message.getBodySize();
                  ++count;
               }
            }

            // Count and total are summed in a first pass because the +OK line must carry them
            // before the per-message lines.
            writer.println("+OK " + count + " " + totalSize);
            int messageNumber = 0;
            Iterator listIterator = messages.iterator();

            while(listIterator.hasNext()) {
               StoredMessage message = (StoredMessage)listIterator.next();
               if(message != EMPTY) {
                  writer.println("" + messageNumber + " " + message.getBodySize());
               }

               ++messageNumber;
            }

            writer.println(".");
         } catch (MessagingException e) {
            writer.println("-ERR");
         }
      } else {
         int messageNumber = 0;

         try {
            messageNumber = Integer.parseInt(argument);
            StoredMessage message = (StoredMessage)messages.get(messageNumber);
            if(message != EMPTY) {
               writer.println("+OK " + messageNumber + " " + message.getBodySize());
            } else {
               writer.println("-ERR Message (" + messageNumber + ") does not exist.");
            }
         } catch (IndexOutOfBoundsException e) {
            writer.println("-ERR Message (" + messageNumber + ") does not exist.");
         } catch (NumberFormatException e) {
            writer.println("-ERR " + argument + " is not a valid number");
         } catch (MessagingException e) {
            writer.println("-ERR");
         }

      }
   }

   private void stat(String command, String argument, String secondArgument) {
      if(state != STATE_TRANSACTION) {
         writer.println("-ERR");
      } else {
         // Same totals as LIST without arguments, counting only slots that are not EMPTY.
         long totalSize = 0L;
         int count = 0;

         try {
            Iterator iterator = messages.iterator();

            while(iterator.hasNext()) {
               StoredMessage message = (StoredMessage)iterator.next();
               if(message != EMPTY) {
                  totalSize += message.getBodySize();
                  ++count;
               }
            }

            writer.println("+OK " + count + " " + totalSize);
         } catch (MessagingException e) {
            writer.println("-ERR");
         }

      }
   }

   private void pass(String command, String argument, String secondArgument) throws Exception {
      // PASS is accepted only right after a USER; otherwise the state is left as it is.
      if(state == STATE_USER && argument != null) {
         if(!server.settings.auhenticateUser(userName, argument, clientAddress)) {
            // A wrong password sends the client back to the initial state, so it must send USER
            // again.
            state = STATE_INITIAL;
            writer.println("-ERR Authentication failed.");
         } else {
            // a user name of the form "name--suffix" selects a secondary inbox
            int separatorIndex = userName.indexOf("--");
            // Example: after USER Sales--Archive, user has lowered the name to sales--archive, so
            // the inbox is looked up for sales with the suffix archive.
            String inboxSuffix;
            if(separatorIndex == -1) {
               inboxSuffix = null;
            } else {
               inboxSuffix = userName.substring(separatorIndex + 2);
               userName = userName.substring(0, separatorIndex);
            }

            mailboxName = server.settings.getInboxName(userName, inboxSuffix);
            // put returns the previous value, so null means this session has just claimed the
            // mailbox; any other value means another session holds it and login stops here.
            if(mailboxesInUse.put(mailboxName, mailboxName) == null) {
               if(this.openMailboxes == null) {
                  this.openMailboxes = new ArrayList(2);
               }

               this.openMailboxes.add(mailboxName);
            } else {
               writer.println("-ERR Mailbox already in use by another POP3 client");
               return;
            }

            // The state changes and the welcome is sent before loadMessages, so a store failure
            // reaches processLine as an exception after the +OK has gone out.
            state = STATE_TRANSACTION;
            writer.println("+OK Welcome " + userName);
            this.loadMessages();
         }
      } else {
         writer.println("-ERR");
      }
   }

   private void user(String command, String argument, String secondArgument) {
      // On a secure connection USER is refused unless the spool settings allow SSL.
      if(this.sslEnabled && !((ServiceThread)daemon).spool.settings.allowSSL()) {
         writer.println("-ERR SSL requires a commercial license");
      } else if(state == STATE_INITIAL && argument != null) {
         // The name is lowered here, so PASS and the inbox lookup always see lower case.
         userName = argument.toLowerCase();
         state = STATE_USER;
         writer.println("+OK");
      } else {
         writer.println("-ERR");
      }

   }

   private boolean processLine(String line) {
      try {
         if(line != null) {
            // The password is kept out of the log by writing a fixed text for any line that starts
            // with PASS in any case.
            if(line.trim().regionMatches(true, 0, "PASS", 0, 4)) {
               daemon.spool.logInfo(148, "Command received: (PASS x)");
            } else {
               daemon.spool.logInfo(148, "Command received: " + line);
            }

            String command = line.trim();
            // Tokens are split on spaces only and those after the third are ignored; a line of
            // only whitespace trims to nothing and is skipped while the session goes on.
            StringTokenizer tokenizer = new StringTokenizer(command, " ");
            int tokenCount = tokenizer.countTokens();
            if(tokenCount == 0) {
               return true;
            } else {
               if(tokenCount > 0) {
                  command = tokenizer.nextToken();
               }

               String argument = null;
               if(tokenCount > 1) {
                  argument = tokenizer.nextToken();
               }

               String secondArgument = null;
               if(tokenCount > 2) {
                  secondArgument = tokenizer.nextToken();
               }

               if(command.equalsIgnoreCase("USER")) {
                  this.user(command, argument, secondArgument);
               } else if(command.equalsIgnoreCase("PASS")) {
                  this.pass(command, argument, secondArgument);
               } else if(command.equalsIgnoreCase("STAT")) {
                  this.stat(command, argument, secondArgument);
               } else if(command.equalsIgnoreCase("LIST")) {
                  this.list(command, argument, secondArgument);
               } else if(command.equalsIgnoreCase("UIDL")) {
                  this.uidl(command, argument, secondArgument);
               } else if(command.equalsIgnoreCase("RSET")) {
                  this.rset(command, argument, secondArgument);
               } else if(command.equalsIgnoreCase("DELE")) {
                  this.dele(command, argument, secondArgument);
               } else if(command.equalsIgnoreCase("NOOP")) {
                  this.noop(command, argument, secondArgument);
               } else if(command.equalsIgnoreCase("RETR")) {
                  this.retr(command, argument, secondArgument);
               } else if(command.equalsIgnoreCase("TOP")) {
                  this.top(command, argument, secondArgument);
               } else if(command.equalsIgnoreCase("QUIT")) {
                  this.quit(command, argument, secondArgument);
               } else {
                  this.handleUnknown(command, argument, secondArgument);
               }

               // Returning false ends the read loop in serve, which happens after QUIT, at end of
               // input or when a handler throws.
               return !command.equalsIgnoreCase("QUIT");
            }
         } else {
            return false;
         }
      } catch (Throwable e) {
         LeveledLogger.getInstance().log(0, e);
         writer.println("-ERR Internal error");
         return false;
      }
   }

   /**
    * Called by PASS and RSET, so the list is rebuilt from scratch each time.
    */
   private void loadMessages() throws Exception {
      this.messages.clear();
      // index 0 is a placeholder so that message numbers start at 1
      this.messages.add(EMPTY);
      StoredMessage[] loaded = server.queueStore.loadMessages(mailboxName);

      for(int i = 0; i < loaded.length; ++i) {
         this.messages.add(loaded[i]);
      }

   }

   /**
    * Opens the reader and writer on the socket, sends the greeting and loops over processLine
    * until it returns false.
    */
   private void serve() throws IOException {
      try {
         this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
         this.output = socket.getOutputStream();
         this.writer = new LineWriter(this.output, true);
         this.clientHost = socket.getInetAddress().getHostName();
         this.clientAddress = socket.getInetAddress().getHostAddress();
      } catch (Throwable e) {
         daemon.spool.logError(142, "Cannot open connection from " + this.clientHost + " (" + this.clientAddress + "): " + e.getMessage(), e);
      }

      daemon.spool.logInfo(142, "Connection from " + this.clientHost + " (" + this.clientAddress + ")");

      try {
         this.state = STATE_INITIAL;
         this.userName = "unknown";
         // The greeting names the server from the ServerName property, falling back to the host
         // name of the MailServer.
         String serverName = daemon.spool.getProperties().getString("ServerName", server.hostName);
         this.writer.println("+OK " + serverName + " POP3 server (" + this.banner + ") ready ");

         while(this.processLine(this.reader.readLine())) {
            ;
         }

         // The socket is closed here on a normal end and again by the constructor's finally block,
         // where closing an already closed socket has no effect.
         this.socket.close();
         daemon.spool.logInfo(142, "Connection closed");
      } catch (Exception e) {
         this.writer.println("-ERR Error closing connection.");
         this.writer.flush();
         daemon.spool.logWithException(142, "Exception during connection from " + this.clientHost + " (" + this.clientAddress + ") : " + e.getMessage(), e);

         try {
            this.socket.close();
         } catch (IOException closeError) {
            ;
         }
      }

   }

   /**
    * Removes this session's entries from the shared table; called from QUIT and from the
    * constructor's finally, and a second call finds the list empty.
    */
   private void releaseMailboxes() {
      if(this.openMailboxes != null) {
         Iterator iterator = this.openMailboxes.iterator();

         while(iterator.hasNext()) {
            String mailbox = (String)iterator.next();
            mailboxesInUse.remove(mailbox);
         }

         this.openMailboxes.clear();
      }

   }

   /**
    * Construction runs the whole session on the calling thread and returns only when the client
    * has gone.
    */
   Pop3Session(PendingConnection connection) throws Exception {
      try {
         this.socket = connection.getSocket();
         this.server = MailServer.getInstance();
         // The daemon is used only for its spool, to log and to read settings.
         this.daemon = this.server.pop3PlainServer;
         this.sslEnabled = connection.isSecure();
         this.serve();
      } finally {
         // Closing the socket and releasing the mailbox here frees the claim even when the client
         // drops the connection without QUIT.
         if(this.socket != null) {
            try {
               this.socket.close();
            } catch (Throwable e) {
               LeveledLogger.getInstance().log(0, "Failed to close socket");
               LeveledLogger.getInstance().log(0, e);
            }
         }

         this.releaseMailboxes();
      }

   }

   static {
      mailboxesInUse = new Hashtable();
      EMPTY = StoredMessage.EMPTY;
   }
}
