/*
 * Serves calls over TCP. The constructor creates a worker pool, binds a server socket to the first
 * usable port at or above the requested one, and starts a daemon thread that accepts connections.
 * Each accepted socket is wrapped in a ConnectionHandler and submitted to the pool.
 * handleConnection reads exactly one request, runs it through the inherited dispatch, writes back
 * one object (the result or an exception) and closes the socket. The pool, the socket and the
 * accept are all created through PermissionGate. close() sets the closed flag before closing the
 * socket so the accept thread can exit quietly.
 */
package com.welrelor.util.rpc;

import com.welrelor.oldutil.ThreadPool;
import com.welrelor.util.security.GuardedAction;
import com.welrelor.util.security.PermissionGate;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public class RpcServer extends RpcDispatcher
{
  ThreadPool workers;
  Hashtable sessions = new Hashtable();
  /**
   * Starts as the requested port and is advanced past any port that fails to bind, so getPort
   * reports the port actually in use.
   */
  int port;
  ServerSocket serverSocket;
  InetAddress bindAddress;
  /**
   * Set by close() before the listening socket is closed, so the accept loop can tell a shutdown
   * failure from a real error.
   */
  boolean closed;

  public RpcServer(String host, int portNumber) throws Exception
  {
    this.bindAddress = InetAddress.getByName(host);

    // The worker pool is built inside a guarded action run through PermissionGate with flag 32,
    // and is given a size argument of 5.
    GuardedAction actor = new GuardedAction() {
      private static String poolName = xorDecode(toXorChars(""));

      public Object execute() throws Exception {
        RpcServer.this.workers = new ThreadPool(5, poolName);

        return null;
      }

      private static char[] toXorChars(String paramString) {
        char[] arrayOfChar = paramString.toCharArray();
        if (arrayOfChar.length < 2) {
          arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x7E));
        }
        return arrayOfChar;
      }

      // Reverses the XOR scrambling of string constants
      private static String xorDecode(char[] paramArrayOfChar) {
        for (int i = 0; i < paramArrayOfChar.length; i++) {
          int n = 0;
          switch (i % 5) { case 0:
            n = 67; break;
          case 1:
            n = 71; break;
          case 2:
            n = 1; break;
          case 3:
            n = 81; break;
          default:
            n = 126; }
          paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ n));
        }
        return new String(paramArrayOfChar).intern();
      }
    };
    PermissionGate.runWithPermissions(actor, 32);

    this.port = portNumber;

    // Binds to the first free port starting at the requested one
    GuardedAction constructServerSocket = new GuardedAction() {
      public Object execute() throws Exception {
        boolean bool = RpcException.singleStep;
        ServerSocket socket = null;

        // Any bind failure moves on to the next port, using backlog 30 on the chosen address. For
        // example, asking for 8000 while 8000 and 8001 fail binds 8002 and leaves port at 8002. If
        // every port through 65535 fails, null is returned.
        while ((socket == null) && (RpcServer.this.port < 65536)) {
          try {
            socket = new ServerSocket(RpcServer.this.port, 30, RpcServer.this.bindAddress);
          } catch (Exception swallowThis) {
            RpcServer.this.port += 1;
            if (bool)
              break;
          }
        }
        return socket;
      }
    };
    this.serverSocket = ((ServerSocket)PermissionGate.runWithPermissions(constructServerSocket, 16));

    // Runs on a daemon thread so it does not keep the JVM alive. Handing each socket to the pool
    // keeps a slow call from blocking further accepts.
    Runnable startWaiting = new Runnable()
    {
      public void run() {
        while (true) {
          try
          {
            GuardedAction accept = new GuardedAction()
            {
              public Object execute() throws Exception {
                return RpcServer.this.serverSocket.accept();
              }
            };
            Socket socket = (Socket)PermissionGate.runWithPermissions(accept, 16);

            RpcServer.ConnectionHandler handler = new ConnectionHandler(socket);
            RpcServer.this.workers.submit(handler);
          } catch (Exception e) {
            // After close() the blocked accept throws. The closed flag turns that into a loop exit
            // instead of a printed stack trace.
            if (RpcServer.this.closed) break;
            e.printStackTrace();
          }
        }
      }
    };
    // threadNames[0] names the accept thread.
    Thread waiter = new Thread(startWaiting, threadNames[0]);
    waiter.setDaemon(true);
    waiter.start();
  }

  public int getPort() {
    return this.port;
  }

  void handleConnection(Socket clientSocket)
  {
    try
    {
      try {
        ObjectInputStream iStream = new ObjectInputStream(clientSocket.getInputStream());
        // The filter must be set before the first readObject, so the argument array and its
        // contents are checked as they are deserialised.
        iStream.setObjectInputFilter(CALL_FILTER);
        Object result;
        // Wire format: an int tag, where only 1 means a call, then the target name and the method
        // name as UTF strings, then an Object[] of arguments. Any other tag is answered with code
        // 6.
        if (iStream.readInt() == 1) {
          String tName = iStream.readUTF();
          String method = iStream.readUTF();
          Object[] request = (Object[])iStream.readObject();
          try
          {
            // Exceptions thrown by the target are already returned as values by dispatch; only the
            // dispatcher's own failures land in the catch below.
            result = dispatch(tName, method, request);
          } catch (Exception ise) {
            // A failure such as a disabled dispatcher, an unknown target or no matching method is
            // sent back to the client as the reply instead of dropping the connection.
            result = ise;
            System.out.println(threadNames[1]);
            ise.printStackTrace();
          }
          if (RpcException.singleStep) {
            result = new RpcException(6);
          }
        } else {
          result = new RpcException(6);
        }
        // The reply stream is opened only after the request has been read completely. If reading
        // fails, no reply is written and the socket is simply closed.
        ObjectOutputStream oStream = new ObjectOutputStream(clientSocket.getOutputStream());
        oStream.writeObject(result);
        oStream.flush();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } finally {
      try {
        // Each connection carries exactly one call, and the socket is closed here whether the call
        // succeeded or not.
        clientSocket.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Pool task that passes one accepted socket to handleConnection, which owns the socket and
   * closes it.
   */
  class ConnectionHandler
    implements Runnable
  {
    Socket socket;

    ConnectionHandler(Socket socket)
    {
      this.socket = socket;
    }

    public void run() {
      RpcServer.this.handleConnection(this.socket);
    }
  }

  /**
   * A second call returns at once. Otherwise it marks the server closed, waits for the workers
   * through joinAll, and only then closes the listening socket, which ends the accept thread.
   */
  public void close()
  {
    if (this.closed) {
      return;
    }
    try {
      this.closed = true;
      this.workers.joinAll();
      this.serverSocket.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static char[] toXorChars(String string) {
    char[] arrayOfChar = string.toCharArray();
    if (arrayOfChar.length < 2) {
      arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x63));
    }
    return arrayOfChar;
  }

  // Reverses the XOR scrambling of string constants
  private static String xorDecode(char[] paramArrayOfChar) {
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int n = 0;
      switch (i % 5) { case 0:
        n = 117; break;
      case 1:
        n = 14; break;
      case 2:
        n = 2; break;
      case 3:
        n = 61; break;
      default:
        n = 99; }
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ n));
    }
    return new String(paramArrayOfChar).intern();
  }

  /**
   * Entry [0] names the accept thread; entry [1] is printed before the stack trace of a failed
   * dispatch.
   */
  private static String[] threadNames = { xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
}
