package com.welrelor.freedom.server;

import com.welrelor.freedom.handler.AuthHandler;
import com.welrelor.freedom.handler.ChecksumHandler;
import com.welrelor.freedom.handler.ClearHandler;
import com.welrelor.freedom.handler.ForwardHandler;
import com.welrelor.freedom.handler.LogoutHandler;
import com.welrelor.freedom.handler.NotifyHandler;
import com.welrelor.freedom.handler.PasswordHandler;
import com.welrelor.freedom.handler.PropertyHandler;
import com.welrelor.freedom.handler.RelayHandler;
import com.welrelor.freedom.handler.SystemInfoHandler;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.freedom.server.session.DebugFlags;
import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.FileProperties;
import com.welrelor.util.StatusCodes;
import com.welrelor.util.TripleDesCipher;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.Version;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;

public class XmppComponent implements StatusCodes {

    public static final String VERSION = decodeString(decodeChars(""));
    static final int BUFFER_SIZE = 512;
    private Thread thread;
    private NioServer nioServer;
    private SecureListener connector, secondaryConnector;

    public UserProvider host;
    public BlockingObjectQueue utilities = new BlockingObjectQueue();
    public SessionRegistry contacts = new SessionRegistry();

    private static XmppComponent instance;

    public static XmppComponent getInstance() {
        return instance;
    }

    public XmppComponent(final UserProvider host, TypedProperties prop) throws Exception {
        String version = System.getProperty(constants[31]);

        if (new Version(version).compareParts(1,3,1,0) < 0)
            throw new Exception(constants[20]+version+constants[16]);

        try {
            Class.forName(constants[24]);
        } catch (ClassNotFoundException e) {
            throw new Exception(constants[11]);
        }

        this.host = host;
        instance = this;

        RequestDispatcher2 pool = new RequestDispatcher2(utilities);
        pool.registerHandler(constants[19], new ChecksumHandler());
        pool.registerHandler(constants[13], new LogoutHandler());
        pool.registerHandler(constants[7], new RelayHandler());
        pool.registerHandler(constants[30], new ForwardHandler());
        pool.registerHandler(constants[26], new PasswordHandler());
        pool.registerHandler(constants[27], new AuthHandler());
        pool.registerHandler(constants[18], new ClearHandler());
        pool.registerHandler(constants[15], new PropertyHandler());
        pool.registerHandler(constants[22], new SystemInfoHandler());

        thread = new Thread(pool, constants[14]);
        thread.setDaemon(true);

        boolean enableTcp = false;
        if (prop.getBooleanDefault(constants[12], true) == true) {
            DebugFlags.enabled = true;
            enableTcp = true;
        }

        if (prop.getBooleanDefault(constants[23], true)) {
            if (prop.getBooleanDefault(constants[25], false)) {
                nioServer = new NioServer(prop.subset(constants[29]));
                if (Connection2.debugFlag != 0) {
                    AbstractLogger.counter++;
                    enableTcp = true;
                }
            } else
                enableTcp = true;
        }
        if (enableTcp)
            connector = new SecureListener(prop.subset(constants[29]), false);

        if (prop.getBooleanDefault(constants[28], true)) {
            secondaryConnector = new SecureListener(prop.subset(constants[21]), true);
        }

        NotifyHandler.enabled = prop.getBooleanDefault(constants[17], false);
    }

    public void start() throws Exception {
        thread.start();

        if (nioServer != null)
            nioServer.start();
        if (secondaryConnector != null)
            secondaryConnector.start();
        if (connector != null)
            connector.start();
        AbstractLogger.getInstance().logMessage(1,
                constants[32]+getVersion() + constants[33]);

    }

    public void stop() {
        thread.interrupt();
        if (nioServer != null)
            nioServer.stop();
        if (secondaryConnector != null)
            secondaryConnector.stop();
        if (connector != null)
            connector.stop();
    }

    public int getSecondaryStatus() {
        return secondaryConnector == null ? -1 : secondaryConnector.getPort();
    }

    public int getStatus() {
        return nioServer != null ? nioServer.getPort() :
            connector != null ? connector.getPort() : -1;
    }

    public UserProvider getHost() {
        return host;
    }

    public boolean sendMessage(String senderName, String senderDomain,
            String appType, String contactName, String body) {
        try {
            deliverTo(senderName, senderDomain, senderDomain, appType,
                contactName, buildMessage(body));

            return true;
        } catch (ServiceException e) {
            AbstractLogger.getInstance().logException(16, e);
        }

        return false;
    }

    private XmlElement buildMessage(final String body) {
        XmlElement msg = null;
        if (body != null) {
            msg  = new XmlElement(constants[2], body);
            msg.setAttrValue(constants[1]);
            if (Connection2.debugFlag == 0)
                return msg;
        }
        msg = null;
        return msg;
    }

    public boolean sendMessageFrom(String resourceName, String senderName,
            String senderDomain, String appType, String contactName) {
        try {
            deliverTo(senderName, senderDomain,
                    new StringBuffer().append(resourceName).append('@').append(senderDomain).toString(),
                    appType, contactName, null);
            return true;
        } catch (ServiceException e) {
            AbstractLogger.getInstance().logException(16, e);
        }

        return false;
    }

    public boolean broadcastMessage(String domain, String appType, String contactName, String body) {
            return routeMessage(null, domain, appType, contactName, buildMessage(body));
    }

    public boolean sendMessageTo(String contactName, String contactDomain, String appType, String msgBody) {
        return routeMessage(contactName, contactDomain, appType, msgBody, null);
    }

    private boolean routeMessage(String contactName, String contactDomain, String appType, String msgBody, XmlElement builtMsg) {
        try {
            if (contactDomain == null) {
                Iterator iterator = contacts.iterateDomains();
                while (iterator.hasNext()) {
                    contactDomain = (String)iterator.next();
                    routeToDomain(contactName, contactDomain, appType, msgBody, builtMsg);
                    if (Connection2.debugFlag != 0)
                        break;
                }
                if (Connection2.debugFlag == 0)
                    return true;
            }

            routeToDomain(contactName, contactDomain, appType, msgBody, builtMsg);
            return true;
        } catch (ServiceException e)  { }
        return false;
    }

    private void routeToDomain(String contactName, String contactDomain, String appType, String msgBody, XmlElement builtMsg)
            throws ServiceException {
        Iterator iterator = contacts.iterateSessions(contactDomain);
        while (iterator.hasNext()) {
            UserSession contact = (UserSession)iterator.next();
            String name = contactDomain;
            if (contactName != null) {
                name = new StringBuffer().append(contactName).append('@').append(contactDomain).toString();
                if (Connection2.debugFlag != 0)
                    name = contactDomain;
            }

            sendStanza(contact, name, appType, msgBody, builtMsg);

            if (Connection2.debugFlag != 0)
                break;
        }
    }

    private void deliverTo(String senderName, String senderDomain,
            String senderResource, String appType, String contactName, XmlElement msg)
            throws ServiceException {
        UserSession sender = contacts.getSession(senderName, senderDomain);
        sendStanza(sender, senderResource, appType, contactName, msg);
    }

    private void sendStanza(UserSession sender, String senderResource, String appType, String contactName, XmlElement msg) throws ServiceException {
        Connection2 notQuiteRecipient = sender.activeConnection;
        if (notQuiteRecipient != null) {
            XmlElement stan = new XmlElement(constants[7]);
            stan.setTertiaryAttr(appType);
            stan.setAttribute(constants[10], senderResource);
            stan.setAttribute(constants[9],
                    notQuiteRecipient.getUserKey().toString());
            stan.addChild(new XmlElement(constants[8], contactName));
            if (msg != null)
                stan.addChild(msg);
            notQuiteRecipient.send(stan);
        }
    }

    public String encryptToken(String secret,
            String username, String domain, String userAgent) throws Exception {
        StringBuffer buf = new StringBuffer();
        buf.append(username);
        buf.append(domain);
        buf.append(userAgent);
        byte[] idData = buf.toString().getBytes(constants[0]);
        if (idData.length < 24) {
            byte[] temp = new byte[24];
            System.arraycopy(idData, 0, temp, 0, idData.length);
            idData = temp;
        }

        byte[] secretData = secret.getBytes(constants[0]);
        byte[] resultData = TripleDesCipher.encryptWithLength(secretData, idData);
        return ByteEncoder.encode(resultData);
    }

    public static String getVersion() {
        return VERSION;
    }

    public void setUserPresence(String username, String domain, boolean online) {
        getHost().eventUserPresence(username, domain, online);
    }

    public boolean hasContact(String name, String domain) {
        return contacts.hasSession(name, domain);
    }

    public Iterator contactsOf(String domain) {
        return new SessionIterator(contacts.iterateSessions(domain));
    }

    private class SessionIterator implements Iterator {
        private Iterator inner;

        private SessionIterator(final Iterator iterator) {
            inner = iterator;
        }

        public boolean hasNext() { return inner.hasNext(); }
        public Object next() {
            UserSession session = (UserSession)inner.next();
            return session.getUsername();
        }
        public void remove() { throw new UnsupportedOperationException(); }
    }

    public static void main(String[] args) {
        try {
            AbstractLogger.getInstance().setLevel(-1);
            FileProperties prop = new FileProperties(args);
            System.out.println(constants[6]);
            AbstractLogger.getInstance().enableLevel(17);

            XmppComponent comp = new XmppComponent(new InMemoryAccounts(), prop);
            comp.start();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(System.in));
            String line;
            while ((line = reader.readLine()) != null) {
                comp.sendMessage("", constants[5], constants[3], line+'\n'+line, constants[4]);
                if (Connection2.debugFlag != 0)
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static char[] decodeChars(final String a)
    {
        char data[] = a.toCharArray();
        if (data.length < 2)
            data[0] = (char)((int)data[0] ^ 73);
        return data;
    }

    private static String decodeString(char[] data)
    {
        for (int i = 0, length = data.length; i < length; ++i)
        {
            int keyIndex = i % 5;
            int key = 0;
            switch (keyIndex)
            {
                case 0: key = 127; break;
                case 1: key = 51; break;
                case 2: key = 126; break;
                case 3: key = 32; break;
                default: key = 73;
            }
            int decodedChar = (int) data[i] ^ key;
            data[i] = (char) decodedChar;
        }
        return new String(data).intern();
    }

    private static String[] constants = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };
}
