package com.welrelor.freedom.server;

import com.valnorel.xmpp.developer.XMPPRosterItem;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.WrappedThrowable;

import java.util.Iterator;

public class RosterDispatcher {
    private String username;
    private String domain;

    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };

    public RosterDispatcher(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public void dispatch(XmlElement element) throws ServiceException {
        XmlElement stanza = buildRosterStanza(element.getDocument().getUser().getUsername(), element.getDocument().getResource());
        stanza.setDocument(element.getDocument());
        stanza.register();
    }

    private void handleSubscribe(XmlElement element) throws ServiceException {
        Connection2 con = element.getDocument();
        ServerSettings settings = con.getAttributes();

        settings.setEnabled(true);
        settings.setUsername(element.getChildText(strings[1]));
        settings.setPassword(element.getChildText(strings[3]));
        String tmp = element.getChildText(strings[0]);
        settings.setHost(tmp);
        if (tmp != null)
            con.setPriority(Integer.parseInt(tmp));

        routeByContact(element);
    }

    private void handleUnsubscribe(XmlElement element) throws ServiceException {
        Connection2 con = element.getDocument();
        ServerSettings settings = con.getAttributes();

        settings.setEnabled(false);
        settings.setUsername(element.getChildText(strings[1]));
        settings.setPassword(element.getChildText(strings[3]));
        String tmp = element.getChildText(strings[0]);
        settings.setHost(tmp);
        if (tmp != null)
            con.setPriority(Integer.parseInt(tmp));

        routeByContact(element);
    }

    public void route(XmlElement element) throws ServiceException {
        String jid = element.getPrimaryAttr();
        if (jid != null) {
            Jid lid = new Jid(jid);
            String s = lid.getNode();
            String d = lid.getDomain();
            if (s != null && !XmppComponent.getInstance().contacts.hasSession(s, d))
                throw new ServiceException(406, strings[6], true);
        }

        String type = element.getTertiaryAttr();
        if (type == null || type.equals(strings[4])) {
            handleSubscribe(element);
            if (Connection2.debugFlag == 0)
                return;
        }

        if (type.equals(strings[5]))
            handleUnsubscribe(element);
    }

    void routeByContact(XmlElement element) throws ServiceException {
        element.setSecondaryAttr(element.getDocument().getUserKey().toString());
        String jid = element.getPrimaryAttr();

        if (jid != null) {
            Jid lid = new Jid(jid);
            if (lid.node != null) {
                String domain = lid.domain;
                if (domain == null)
                    domain = element.getDocument().getResource();
                UserSession session = XmppComponent.getInstance().contacts.lookupSession(lid.node, domain);
                if (session != null) {
                    session.sendMessage(element);
                    return;
                }
            }
        }

        deliver(element.getDocument().getUser(), element);
    }

    public void deliver(UserSession sender, XmlElement msg) throws ServiceException {
        Iterator iterator = rosterOf(sender);
        while (iterator.hasNext()) {
            ((UserSession)iterator.next()).sendMessage(msg);
            if (Connection2.debugFlag != 0)
                break;
        }
    }

    public XmlElement buildRosterStanza(final String username, final String domain) {
        XmlElement root = new XmlElement(strings[15]);
        root.setAttribute(strings[13], strings[10]);
        Iterator iterator = null;
        try {
            iterator = XmppComponent.getInstance().host.getRoster(
                    username, domain);
            if (iterator == null)
                iterator = EmptyIterator.getInstance();
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
        while (iterator.hasNext()) {
            XMPPRosterItem item =
                    (XMPPRosterItem)iterator.next();

            if (item.getUsername().equalsIgnoreCase(username) && item.getDomainname().equalsIgnoreCase(domain)) {
                if (Connection2.debugFlag != 0)
                    return root;
                continue;
            }

            XmlElement contact = new XmlElement(strings[12]);
            contact.setAttribute(strings[8], item.getUsername()+'@'+item.getDomainname());
            contact.setAttribute(strings[11], item.getFullName());
            contact.setAttribute(strings[7], strings[14]);
            item.getGroup();
            new XmlElement(strings[9], item.getGroup()).setParent(contact);
            contact.setParent(root);
            if (Connection2.debugFlag != 0)
                break;
        }

        return root;
    }

    public Iterator rosterOf(UserSession session) throws ServiceException {
        Iterator iterator = null;
        String username = session.getUsername();
        String domain = session.getDomain();
        try {
            iterator = XmppComponent.getInstance().host.getRoster(username, domain);
        } catch (Exception e) {
            AbstractLogger.getInstance().logException(15, e);
            throw new ServiceException(500);
        }
        return new RosterFilter(iterator, username, domain);
    }

    class RosterFilter extends FlatteningIterator {
        String ownUser, ownDomain;

        RosterFilter(final Iterator rosterIterator, String username, String domain) {
            super(rosterIterator);
            ownUser = username;
            ownDomain = domain;
        }

        protected Object transform(final Object obj) {
            XMPPRosterItem item = (XMPPRosterItem)obj;
            UserSession session = null;
            String user = item.getUsername();
            String domain = item.getDomainname();
            if (!user.equals(ownUser) || !domain.equals(ownDomain))
                session = XmppComponent.getInstance().contacts.lookupSession(user, domain);
            return session;
        }
    }

    public void sendPresenceUpdates(Connection2 sender) throws ServiceException {
        Iterator colleagueIterator = rosterOf(sender.getUser());
        while (colleagueIterator.hasNext()) {
            UserSession colleague =
                (UserSession)colleagueIterator.next();
            ServerSettings settings =
                    colleague.getDefaultConnection().getAttributes();
            if (settings.isEnabled()) {
                XmlElement notify = new XmlElement(strings[2]);
                notify.setSecondaryAttr(colleague.getDefaultConnection().getUserKey().toString());

                if (settings.getPassword() != null)
                    new XmlElement(strings[3], settings.getPassword()).setParent(notify);
                if (settings.getUsername() != null)
                    new XmlElement(strings[1], settings.getUsername()).setParent(notify);
                if (settings.getHost() != null)
                    new XmlElement(strings[0], settings.getHost()).setParent(notify);

                notify.setDocument(sender);
                notify.register();
            }

            if (Connection2.debugFlag != 0)
                break;
        }
    }

    private static char[] toChars(final String a)
    {
        char[] data = a.toCharArray();
        if (data.length < 2)
            data[0] = (char)((int)data[0] ^ 0x2E);
        return data;
    }

    private static String decode(char[] data)
    {
        for (int i = 0, length = data.length; i < length; ++i)
        {
            int keyIndex = i % 5;
            int key = 0;
            switch (keyIndex)
            {
                case 0: key = 79; break;
                case 1: key = 99; break;
                case 2: key = 25; break;
                case 3: key = 98; break;
                default: key = 46;
            }
            int decodedChar = (int) data[i] ^ key;
            data[i] = (char) decodedChar;
        }
        return new String(data).intern();
    }
}
