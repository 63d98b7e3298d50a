/*
 * Builds, starts and stops the server and delivers server-originated messages to online users. The
 * constructor checks the JVM version and a required class, registers request handlers on a
 * dispatcher that reads the shared registry queue on a daemon worker thread, and creates listeners
 * as the configuration selects; start and stop then act on whichever of them exist. The last
 * constructed instance is published through getInstance, which PresenceRouter uses for rosterStore
 * and connection. Outgoing messages pass from the public send methods through deliverAll or
 * deliverToSession down to deliverToContact, which reaches a user only through that user's active
 * connection.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.attributes.Message2;
import com.welrelor.freedom.command.AuthHandler;
import com.welrelor.freedom.command.ListHandler;
import com.welrelor.freedom.command.LogoutHandler;
import com.welrelor.freedom.command.NotifyHandler;
import com.welrelor.freedom.command.PasswordHandler;
import com.welrelor.freedom.command.PropertyHandler;
import com.welrelor.freedom.command.RefreshHandler;
import com.welrelor.freedom.command.RelayHandler;
import com.welrelor.freedom.command.ResponseWriter;
import com.welrelor.freedom.command.RouteHandler;
import com.welrelor.freedom.command.TypeDispatchHandler;
import com.welrelor.freedom.server.session.Flags2;
import com.welrelor.oldutil.SyncQueue;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64;
import com.welrelor.util.FileProperties;
import com.welrelor.util.ResultCodes;
import com.welrelor.util.TripleDesCipher;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.Version;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;

public class XmppService implements ResultCodes
{
    /**
     * Version text assigned in the static block and returned by getVersion.
     */
    public static final String NAME;


   private SelectorServer            selectorServer;
   private SslListener               primaryConnector, secondaryConnector;

   private Thread                    worker;
   /**
    * Queue handed to the dispatcher built in the constructor.
    */
   public SyncQueue                  registry;
   /**
    * Online sessions by user and domain; read here and by PresenceRouter.
    */
   public UserRegistry               rosterStore;
   /**
    * User provider given to the constructor; supplies stored rosters and receives presence events.
    */
   public UserProvider               connection;
   /**
    * Set by the constructor only after the version and class checks pass, so a later exception in
    * the constructor still leaves getInstance returning this partly built object.
    */
   private static XmppService        instance;
   
   static final int BUFFER_SIZE = 512;
   
   public static XmppService getInstance()
   {
      return instance;
   }

   public XmppService(UserProvider userprovider, TypedProperties config)
      throws Exception
   {
   
      registry = new SyncQueue();
      rosterStore = new UserRegistry();
      String vmvers = System.getProperty(strings[16]);
      Version vmversion = new Version(vmvers);
      if (vmversion.compareParts(1,3,1,0) < 0)
         throw new Exception(
            strings[23]
            + vmvers
            + strings[25]);

      try
      { Class.forName(strings[5]); }
      catch (ClassNotFoundException e)
      { throw new Exception(strings[9]); }

      connection  = userprovider;
      instance    = this;

      RequestDispatcher2 reactor =
         new RequestDispatcher2(registry);
      //这个队列是  同步队列
      
      // Register XML request dispatchers
      reactor.registerHandler(strings[10],new ResponseWriter());
      reactor.registerHandler(strings[20],new LogoutHandler());
      
      reactor.registerHandler(strings[24],new RouteHandler());
      reactor.registerHandler(strings[15], new TypeDispatchHandler());
     
      reactor.registerHandler(strings[11],new PasswordHandler());
      reactor.registerHandler(strings[14],new AuthHandler());
      reactor.registerHandler(strings[22],new RefreshHandler());
      reactor.registerHandler(strings[21],new PropertyHandler());
      reactor.registerHandler(strings[7],new RelayHandler());
      reactor.registerHandler(strings[8],new ListHandler());

      // Daemon thread: it runs the dispatcher but does not by itself keep the JVM alive.
      worker = new Thread(reactor,strings[12]);
      worker.setDaemon(true);
      // Decides whether the primary SSL listener is built. With all defaults, strings[26] and
      // strings[13] are true and strings[19] false, so flag becomes true and the primary listener
      // is created without a selector server. With strings[19] true, flag comes from the
      // strings[26] option or, when Connection2.flag is non-zero, together with toggling
      // TNode.enabled.
      boolean flag = false;
      if (config.isTrueOrDefault(strings[26],true))
      {
         Flags2.enabled=true;
         flag = true;
      }
      if (config.isTrueOrDefault(strings[13],true))
      {
      
         if (config.isTrueOrDefault(strings[19],false))
         {
            // The selector server and the primary listener read the same configuration section
            // strings[18].
            selectorServer = new SelectorServer(config.getSection(strings[18]));
            
            if (Connection2.flag != 0)
            {
               TNode.enabled=!TNode.enabled;
               flag = true;
            }
         }
         else
            flag = true;
      }
      if (flag)
      {
         primaryConnector =  new SslListener(config.getSection(strings[18]),false);
      }
      
      // The secondary listener uses its own section strings[6] and is built unless strings[4] is
      // set false.
      if (config.isTrueOrDefault(strings[4],true))
         secondaryConnector =
            new SslListener(config.getSection(strings[6]),true);
      
      // NotifyHandler stays off unless strings[17] is set true.
      NotifyHandler.enabled = config.isTrueOrDefault(strings[17],false);
   }
   
   /**
    * Starts the dispatcher thread before any listener, then logs the version at level 1; a
    * component that is null was not configured and is skipped.
    */
   public void start() throws Exception
   {
      worker.start();
      
      if (selectorServer != null)
         selectorServer.start();
      
      if (secondaryConnector != null)
         secondaryConnector.start();
      
      if (primaryConnector != null)
         primaryConnector.start();
      
      AbstractLogger.getInstance().logMessageAt(
         1,
         strings[1]
         + getVersion()
         + strings[0]);
   }

   /**
    * Interrupts the worker and stops the listeners without waiting for the worker to finish.
    */
   public void stop()
   {
      worker.interrupt();
      if (selectorServer != null)
         selectorServer.stop();
      if (secondaryConnector != null)
         secondaryConnector.stop();
         
      if (primaryConnector != null)
         primaryConnector.stop();
   }

   /**
    * Returns the secondary listener's port, or -1 when it was not configured.
    */
   public int getSecondaryState()
   { return (secondaryConnector == null) ? - 1 : secondaryConnector.getPort(); }

   /**
    * Reports the selector server's port when it exists, else the primary listener's, else -1.
    */
   public int getPrimaryState()
   {
      if (selectorServer != null)
         return selectorServer.getPort();
      else if (primaryConnector != null)
         return primaryConnector.getPort();
      else
         return - 1;
   }

   public UserProvider getConnection()
   { return connection; }

   /**
    * Wraps extra text in a keyed element for attaching to delivered messages; returns null for
    * null text, and also when Connection2.flag is non-zero.
    */
   private Message2 createStatus(String extra)
   {
      if (extra != null)
      {
         Message2 status = new Message2(strings[2],extra);
         status.setKey(strings[3]);
         if (Connection2.flag == 0)
            return status;
      }
      return null;
   }
   
   /**
    * Delivers to one user with the bare domain as the sender address; a StatusException is logged
    * with code 16 and turns into false.
    */
   public boolean sendMessage(
      String username,String domain,
      String subject,String body,String content)
   {
      try
      {
         deliverToSession(username,domain,domain,subject,body,createStatus(content));
         return true;
      }
      catch (StatusException e) 
      {
         AbstractLogger.getInstance().logErrorAt(16,e);
         return false;
      }
   }

   /**
    * As sendMessage, but the sender address is from@domain and no extra element is attached.
    */
   public boolean sendDirect(
      String from,String username,String domain,
      String subject,String body)
   {
      try
      {
         deliverToSession(username,domain,
            from + '@' + domain,subject,body,null);
         return true;
      }
      catch (StatusException e) 
      {
         AbstractLogger.getInstance().logErrorAt(16,e);
         return false;
      }
   }

   /**
    * In deliverAll the parameter named subject is passed on as deliverToRoster's domain, body as
    * its subject and content as its body; a null subject here therefore means every domain in
    * rosterStore.
    */
   public boolean broadcastMessage(
      String subject,String body,String content)
   { return deliverAll(null,subject,body,content,createStatus(content)); }

   /**
    * Same delivery as broadcastMessage, but the sender address is built from user and no extra
    * element is attached.
    */
   public boolean sendToUser(
      String user,String subject,String body,String content)
   {
      return deliverAll(user,subject,body,content,null);
   }
   
   /**
    * With a null subject each domain from rosterStore is delivered to in turn and true is
    * returned; a non-zero Connection2.flag breaks the loop and the last domain taken is delivered
    * to once more. A StatusException yields false without logging.
    */
   private boolean deliverAll(
      String user,String subject,
      String body,String content,Message2 status)
   {
      try
      {
         if (subject == null)
         {
            for (Iterator it = rosterStore.getDomains(); it.hasNext();)
            {
               subject = (String) it.next();
               deliverToRoster(user,subject,body,content,status);
               if (Connection2.flag != 0)
                  break;
            }
            if (Connection2.flag == 0)
               return true;
         }
         deliverToRoster(user,subject,body,content,status);
         return true;
      }
      catch (StatusException e)
      { return false; }
   }

   /**
    * Sends to each online user of the domain, from from@domain, or from the bare domain when from
    * is null or Connection2.flag is non-zero. Example: from news and domain x give the sender
    * address news@x.
    */
   private void deliverToRoster(
      String from,String domain,
      String subject,String body,Message2 extra)
      throws StatusException
   {
      for (final Iterator it = rosterStore.getUsersInDomain(domain);
           it.hasNext();)
      {
         UserSession user = (UserSession) it.next();
         String address;
         if (from != null)
         {
            address = from + '@' + domain;
            if (Connection2.flag != 0)
               address = domain;
         }
         else
            address = domain;

         deliverToContact(user,address,subject,body,extra);
         if (Connection2.flag != 0)
            break;
      }
   }

 
   /**
    * Resolves the user through rosterStore.requireUser, then delivers through deliverToContact.
    */
   private void deliverToSession(
      String username,String user_domain,String from,
      String subject,String body,Message2 extra)
      throws StatusException
   {
      deliverToContact(rosterStore.requireUser(username,user_domain),
         from,subject,body,extra);
   }

   /**
    * Builds the content message with the subject as secondary value, sender and recipient-target
    * attributes, a body child and the optional extra child. A user with no active connection gets
    * nothing and no error is raised.
    */
   private void deliverToContact(
      UserSession user,String from,String subject,
      String body,Message2 extra)
      throws StatusException
   {
      Connection2 session = user.activeSession;

      if (session != null)
      {
         //发送消息
         Message2 content =
            new Message2(strings[24]);      // content message
         content.setSecondary(subject);
         content.setAttribute(strings[28],from);
         content.setAttribute(strings[29],
            session.getTarget().toString());
         content.attachTo(new Message2(strings[27],body));
         if (extra != null)
            content.attachTo(extra);
         session.sendPacket(content);
      }
   }

   /**
    * Concatenates token, username and user domain, encodes them with the charset named by
    * strings[34], pads with zero bytes to at least 24 bytes, and returns the Base64 text of
    * TripleDesCipher.encryptWithLength applied to the domain bytes and that buffer. Example: 10
    * encoded bytes become 24 with the last 14 zero, while 30 bytes stay 30. An unsupported charset
    * name raises UnsupportedEncodingException.
    */
   public String encodeToken(
      String domain,String token,String username,String user_domain)
      throws Exception
   {
      StringBuffer tmp = new StringBuffer();
      tmp.append(token);
      tmp.append(username);
      tmp.append(user_domain);

      byte[] buf = tmp.toString().getBytes(strings[34]);
      if (buf.length < 24)
      {
         byte[] tmp2 = new byte[24];
         System.arraycopy(buf,0,tmp2,0,buf.length);
         buf = tmp2;
      }
      return Base64.encode(
         TripleDesCipher.encryptWithLength(
            domain.getBytes(strings[34]),buf));
   }

   public static String getVersion()
   { return NAME; }

   /**
    * Forwards the presence change to the user provider.
    */
   public void notifyPresence(String node, String domain, boolean primary)
   {
      getConnection().eventUserPresence(node,domain,primary);
   }

   public boolean isInRoster(String node, String domain)
   { return rosterStore.hasUser(node,domain); }

   /**
    * Yields the usernames of the domain's online users; remove is unsupported.
    */
   public Iterator contactIterator(String domain)
   { return new ContactIterator(rosterStore.getUsersInDomain(domain)); }

   private class ContactIterator implements Iterator
   {
      private Iterator delegate;
      private ContactIterator(Iterator it)
      { delegate = it; }
      
      public boolean hasNext()
      { return delegate.hasNext(); }
      public Object next()
      { return ((UserSession) delegate.next()).getUsername(); }
      public void remove()
      { throw new UnsupportedOperationException(); }
   }

   /**
    * Standalone run: loads properties from the arguments, starts a service over an
    * InMemoryUserStore, then for each line read from standard input calls sendMessage with fixed
    * recipient, subject and extra values and the line twice, joined by a newline, as the body. End
    * of input or a non-zero Connection2.flag ends the loop, and any exception is printed.
    */
   public static void main(String[] argv)
   {
      try
      {
         AbstractLogger.getInstance().setLevel(-1);
         FileProperties prop = new FileProperties(argv);
         System.out.println(strings[31]);
         AbstractLogger.getInstance().setMask(17);
         
         XmppService service = new XmppService(new InMemoryUserStore(), prop);
         service.start();
         for (BufferedReader in =
                 new BufferedReader(
                    new InputStreamReader(System.in));
              true;)
         {
            String text;
            //如果未读到任何数据，返回null，中断
            if ((text = in.readLine()) == null)
               break;
            service.sendMessage("", strings[32], strings[33],
               text + '\n' + text, strings[30]);
            if (Connection2.flag != 0)
               break;
         }
      }
      catch (Exception e)
      { e.printStackTrace(); }
   }
   
   private static char[] toXorChars(String s)
   {
      char[] arr = s.toCharArray();
      if (arr.length < 2)
         arr[0] ^= 105;
      return arr;
   }

   /**
    * Same scheme as in PresenceRouter but with masks 77, 34, 14, 55, 105 by position modulo 5; the
    * array is overwritten and the result interned. Example: index 3 uses mask 55.
    */
   private static String decodeString(char[] xor)
   {
      for (int i = 0; i < xor.length; i++)
      {
         int mask;
         switch (i % 5)
         {
            case 0:
               mask = 77;
               break;
            case 1:
               mask = 34;
               break;
            case 2:
               mask = 14;
               break;
            case 3:
               mask = 55;
               break;
            default:
               mask = 105;
         }
         xor[i] = (char) (xor[i] ^ mask);
      }
      return new String(xor).intern();
   }
   
   /**
    * Names and messages decoded at class load; the constructor, delivery methods and main refer to
    * them by index, so entries must keep their positions.
    */
   private static String[] strings = new String[] {
      decodeString(toXorChars("")), //0
      decodeString(toXorChars("")), //1
      decodeString(toXorChars("")), //2
      decodeString(toXorChars("")), //3
      decodeString(toXorChars("")), //4
      decodeString(toXorChars("")), //5
      decodeString(toXorChars("")), //6
      decodeString(toXorChars("")), //7
      decodeString(toXorChars("")), //8
      decodeString(toXorChars("")), //9
      decodeString(toXorChars("")), //10
      decodeString(toXorChars("")), //11
      decodeString(toXorChars("")), //12
      decodeString(toXorChars("")), //13
      decodeString(toXorChars("")), //14
      decodeString(toXorChars("")), //15
      decodeString(toXorChars("")), //16
      decodeString(toXorChars("")), //17
      decodeString(toXorChars("")), //18
      decodeString(toXorChars("")), //19
      decodeString(toXorChars("")), //20
      decodeString(toXorChars("")), //21
      decodeString(toXorChars("")), //22
      decodeString(toXorChars("")), //23
      decodeString(toXorChars("")), //24
      decodeString(toXorChars("")), //25
      decodeString(toXorChars("")), //26
      decodeString(toXorChars("")), //27
      decodeString(toXorChars("")), //28
      decodeString(toXorChars("")), //29
      decodeString(toXorChars("")), //30
      decodeString(toXorChars("")), //31
      decodeString(toXorChars("")), //32
      decodeString(toXorChars("")), //33
      decodeString(toXorChars("")), //34
   };
   
   static
   {
        NAME = decodeString(toXorChars(""));
   }
   
}
