/*
 * Runs the listening loop for plain POP3: the constructor binds a server socket, and run accepts
 * clients one after another and submits each to the shared worker pool as a non-secure
 * PendingConnection. stop sets the stopped flag, shuts the pool down and closes the socket, which
 * makes the blocked accept throw; run then sees the flag and returns instead of logging and going
 * on.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.WorkerPool;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

class Pop3Daemon extends ServiceThread {
   boolean stopped;
   private WorkerPool connectionHandler;
   ServerSettings logger;
   ServerSocket serverSocket;
   String bindAddress;

   /**
    * The flag is set before the socket is closed so that the exception this causes in accept is
    * read as a shutdown.
    */
   public void stop() {
      this.stopped = true;
      this.connectionHandler.shutdown();

      try {
         this.serverSocket.close();
      } catch (Exception e) {
         LeveledLogger.getInstance().log(0, e);
      }

   }

   public String threadName() {
      return "POP3ConnectionDaemon";
   }

   public void run() {
      Object ignored = null;

      while(true) {
         try {
            while(true) {
               Socket socket = this.serverSocket.accept();
               // Reads on a client socket give up after 120000 ms, two minutes of silence.
               socket.setSoTimeout(120000);
               PendingConnection connection = new PendingConnection(socket, false);
               this.connectionHandler.submit(connection);
            }
         } catch (Throwable e) {
            if(!this.stopped) {
               LeveledLogger.getInstance().log(0, e);
            } else {
               return;
            }
         }
      }
   }

   public Pop3Daemon(MailServer server, ConfigProperties config, WorkerPool workerPool) throws Exception {
      super(server, config);
      int port = config.getInt("POP3DaemonPort", 110);
      this.logger = server.settings;
      this.connectionHandler = workerPool;
      String bindInterface = config.getRawString("POP3BindInterface", false);
      if(bindInterface == null) {
         this.serverSocket = new ServerSocket(port, 10);
      } else {
         this.serverSocket = new ServerSocket(port, 10, InetAddress.getByName(bindInterface));
      }

   }
}
