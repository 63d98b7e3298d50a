package com.welrelor.freedom.handler;

import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.freedom.server.Jid;
import com.welrelor.freedom.server.ServiceException;
import com.welrelor.freedom.server.UserSession;
import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.util.AbstractLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class PageRegistry
{
    static PageRegistry instance;
    Hashtable sites;
    public static int depth;
    private static String[] strings;
    
    static {
        PageRegistry.strings = new String[] { decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")), decrypt(toChars("")),
                decrypt(toChars("")) };
    }
    
    private PageRegistry() {
        this.sites = new Hashtable();
    }
    
    public static PageRegistry getInstance() {
        if (PageRegistry.instance == null) {
            PageRegistry.instance = new PageRegistry();
        }
        return PageRegistry.instance;
    }
    
    // page addresses have a node that starts with '#' and contains no '@'
    public boolean isPageRequest(final XmlElement packet) throws ServiceException {
        final Jid addr = new Jid(packet.getPrimaryAttr());
        if (addr != null) {
            final String userName = addr.getNode();
            if (userName != null) {
                return userName.charAt(0) == '#' && userName.indexOf(64) == -1;
            }
        }
        return false;
    }
    
    public void savePage(final XmlElement msg) throws ServiceException {
        final Jid to = new Jid(msg.getPrimaryAttr());
        if (this.isPageRequest(msg)) {
            final String name = to.getNode();
            String domain = to.getDomain();
            if (domain == null) {
                domain = msg.getDocument().getResource();
            }
            final Site site = this.getSite(name, domain);
            final String path = this.senderName(msg);
            if (path != null) {
                AbstractLogger.getInstance().logMessage(16, String.valueOf(new StringBuffer().append(PageRegistry.strings[18]).append(path).append(PageRegistry.strings[19]).append(site.name)));
                if (!site.pathsByKey.containsKey(path)) {
                    this.addPage(site, String.valueOf(new StringBuffer().append(name).append('@').append(domain)), msg);
                    return;
                }
                if (site.pathsByKey.get(path).equals(msg.getDocumentText())) {
                    this.updatePage(site, msg, true);
                    if (PageRegistry.depth == 0) {
                        return;
                    }
                }
                throw new ServiceException(409, PageRegistry.strings[20]);
            }
        }
    }
    
    public void fetchPage(final XmlElement msgPacket) throws ServiceException {
        final Jid to = new Jid(msgPacket.getPrimaryAttr());
        final String name = to.getNode();
        String domain = to.getDomain();
        if (domain == null) {
            domain = msgPacket.getDocument().getResource();
        }
        final Site site = this.getSite(name, domain);
        if (site == null) {
            throw new ServiceException(404, String.valueOf(new StringBuffer().append(PageRegistry.strings[8]).append(name).append(PageRegistry.strings[9])));
        }
        msgPacket.setSecondaryAttr(String.valueOf(new StringBuffer().append(site.getName()).append("").append((String) site.keysByPath.get(msgPacket.getAttribute(PageRegistry.strings[11])))));
        if (to.getResource() == null) {
            this.sendAllPages(site, msgPacket);
            if (PageRegistry.depth == 0) {
                return;
            }
        }
        final String key = this.pathOf(to);
        String path = (String) site.pathsByKey.get(key);
        if (path == null) {
            final String lcKey = key.toLowerCase();
            final String newKey = (String) site.keysByLowerName.get(lcKey);
            if (newKey == null) {
                throw new ServiceException(404, String.valueOf(new StringBuffer().append(PageRegistry.strings[10]).append(key).append(PageRegistry.strings[12])), true);
            }
            path = (String) site.pathsByKey.get(newKey);
            if (path == null) {
                throw new ServiceException(404, String.valueOf(new StringBuffer().append(PageRegistry.strings[10]).append(newKey).append(PageRegistry.strings[12])), true);
            }
        }
        final Jid pathJid = new Jid(path);
        final XmppComponent ejabberd = XmppComponent.getInstance();
        final UserSession user = ejabberd.contacts.findSession(pathJid);
        user.sendMessage(msgPacket);
    }
    
    private String keyOf(final String path) throws ServiceException {
        return this.pathOf(new Jid(path));
    }
    
    private String pathOf(final Jid address) throws ServiceException {
        return address.getResource();
    }
    
    private String senderName(final XmlElement msg) throws ServiceException {
        return msg.getDocument().getUser().getNickname();
    }
    
    void addPage(final Site site, final String pageHost, final XmlElement msg) throws ServiceException {
        final int pushed = PageRegistry.depth;
        final Jid pageAddr = new Jid(msg.getPrimaryAttr());
        final String path = msg.getDocumentText();
        final String name = this.senderName(msg);
        site.keysByPath.put(path, name);
        site.pathsByKey.put(name, path);
        site.keysByLowerName.put(name.toLowerCase(), name);
        msg.getDocument().addExtraField(pageHost, name);
        AbstractLogger.getInstance().logMessage(16, String.valueOf(new StringBuffer().append(PageRegistry.strings[2]).append(name).append(PageRegistry.strings[1]).append(site.name)));
        this.updatePage(site, msg, true);
        final Iterator it = site.watchers.values().iterator();
        while (it.hasNext()) {
            try {
                final XmlElement getp = (XmlElement) it.next();
                if (!getp.getDocumentText().equals(pageAddr.toString())) {
                    getp.setPrimaryAttr(path);
                    getp.setDocument(msg.getDocument());
                    getp.register();
                }
            }
            catch (Throwable tx) {
                AbstractLogger.getInstance().logException(0, tx);
                if (pushed != 0) {
                    break;
                }
                continue;
            }
        }
        this.notifyRemoval(site, String.valueOf(new StringBuffer().append(name).append(PageRegistry.strings[0])));
    }
    
    void updatePage(final Site site, final XmlElement msg, final boolean download) {
        final String from = msg.getDocumentText();
        msg.setSecondaryAttr(String.valueOf(new StringBuffer().append(site.getName()).append("").append((String) site.keysByPath.get(from))));
        this.sendAllPages(site, msg);
        site.watchers.put(from, msg);
        final String type = msg.getTertiaryAttr();
        if (type == null) {
            return;
        }
        if (download && msg.getAttribute(PageRegistry.strings[16]).equals(PageRegistry.strings[17])) {
            this.removePage(site, from, null);
        }
    }
    
    public void deletePage(final String addr, final String path, final XmlElement msg) {
        final Site site = (Site) this.sites.get(addr);
        if (site != null) {
            final String key = (String) site.pathsByKey.get(path);
            if (key != null) {
                this.removePage(site, key, msg);
            }
        }
    }
    
    private void removePage(final Site site, final String pagePath, final XmlElement beloved) {
        final String name;
        if ((name = (String) site.keysByPath.get(pagePath)) == null) {
            return;
        }
        if (beloved != null) {
            this.updatePage(site, beloved, false);
        }
        site.keysByPath.remove(pagePath);
        site.watchers.remove(pagePath);
        site.pathsByKey.remove(name);
        site.keysByLowerName.remove(name.toLowerCase());
        AbstractLogger.getInstance().logMessage(16, String.valueOf(new StringBuffer().append(PageRegistry.strings[4]).append(name).append(PageRegistry.strings[5]).append(site.name)));
        if (site.keysByPath.size() == 0) {
            this.sites.remove(site.getName());
            AbstractLogger.getInstance().logMessage(16, String.valueOf(new StringBuffer().append(PageRegistry.strings[7]).append(site.name)));
            if (PageRegistry.depth == 0) {
                return;
            }
        }
        this.notifyRemoval(site, String.valueOf(new StringBuffer().append(name).append(PageRegistry.strings[6])));
    }
    
    void notifyRemoval(final Site site, final String pageKey) {
        final XmlElement removal = new XmlElement(PageRegistry.strings[13]);
        removal.setSecondaryAttr(site.getName());
        removal.setTertiaryAttr(PageRegistry.strings[15]);
        new XmlElement(PageRegistry.strings[14], pageKey).setParent(removal);
        this.sendAllPages(site, removal);
    }
    
    void sendAllPages(final Site site, final XmlElement msgp) {
        final int pushed = PageRegistry.depth;
        final Enumeration paths = site.keysByPath.keys();
        while (paths.hasMoreElements()) {
            try {
                final String path = (String) paths.nextElement();
                final Jid pathJid = new Jid(path);
                final XmppComponent ejabberd = XmppComponent.getInstance();
                final UserSession user = ejabberd.contacts.findSession(pathJid);
                msgp.setAttribute(PageRegistry.strings[3], path);
                user.sendMessage(msgp);
            }
            catch (ServiceException ex) {
                AbstractLogger.getInstance().logException(16, ex);
                if (pushed != 0) {
                    break;
                }
                continue;
            }
        }
    }
    
    Site getSite(final String pageName, final String domain) {
        final String siteName = String.valueOf(new StringBuffer().append(pageName).append("").append(domain));
        Site site = (Site) this.sites.get(siteName);
        if (site == null) {
            site = new Site(siteName);
            this.sites.put(siteName, site);
        }
        return site;
    }
    
    private static char[] toChars(String s) {
        char[] c = null;
        c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= '5';
        }
        return c;
    }
    
    private static String decrypt(char[] c) {
        int len = c.length;
        for (int i = 0; len > i; ++i) {
            switch (i % 5) {
                case 0: {
                    final char[] array = c;
                    final int n = i;
                    array[n] ^= ')';
                    break;
                }
                case 1: {
                    final char[] array2 = c;
                    final int n2 = i;
                    array2[n2] ^= 'j';
                    break;
                }
                case 2: {
                    final char[] array3 = c;
                    final int n3 = i;
                    array3[n3] ^= '\u000b';
                    break;
                }
                case 3: {
                    final char[] array4 = c;
                    final int n4 = i;
                    array4[n4] ^= '\u0017';
                    break;
                }
                default: {
                    final char[] array5 = c;
                    final int n5 = i;
                    array5[n5] ^= '5';
                    break;
                }
            }
        }
        return new String(c).intern();
    }
    
    class Site
    {
        String name;
        Hashtable pathsByKey;
        Hashtable watchers;
        Hashtable keysByPath;
        Hashtable keysByLowerName;
        
        Site(final String name) {
            this.pathsByKey = new Hashtable();
            this.watchers = new Hashtable();
            this.keysByPath = new Hashtable();
            this.keysByLowerName = new Hashtable();
            this.name = name;
        }
        
        String getName() {
            return this.name;
        }
    }
}
