/*
 * Finds cluster nodes over UDP by heartbeat. The constructor picks a random id, opens a receive
 * socket and a send socket, and starts three daemon threads. PacketSender sends this id to each
 * configured peer every sendInterval. PacketReceiver stores every heartbeat it hears in nodes
 * under "id-senderIp" with the time it arrived. ExpiryReaper, listNodes and countRank all drop
 * entries older than expiryMillis. Every access to nodes happens inside synchronized(nodes), and
 * setPeerAddresses swaps in a whole new peerPackets array.
 */
package com.welrelor.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class NodeDiscovery {

    private HashMap nodes; // node id -> time it was last heard from

    /**
     * One prepared packet per peer, all carrying the same id bytes. Initialized to an empty array
     * so a sender thread that runs before setPeerAddresses simply sends nothing.
     */
    private DatagramPacket[] peerPackets;
    private DatagramSocket sendSocket;
    private DatagramSocket receiveSocket;

    private String announcement;
    private String _id;
    private int port;
    /**
     * The defaults are 20000 and 100000 ms, so a node stays listed through about five missed
     * heartbeats (100000 / 20000).
     */
    private long sendInterval, expiryMillis;

    public String getLocalId() {
        return _id;
    }

    public ClusterNodeInfo[] listNodes() {
        ArrayList listInfos = new ArrayList();
        long now = System.currentTimeMillis();
        ArrayList forExpiry = new ArrayList();

        synchronized (nodes) {
            Iterator it = nodes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                String id = (String) me.getKey();
                long lasthb = ((Long) me.getValue()).longValue();
                // The comparison is strict, so an entry heard exactly expiryMillis ago is treated
                // as expired here.
                if (now-lasthb < expiryMillis) {
                    ClusterNodeInfo ni = new ClusterNodeInfo();
                    ni.setId(id);
                    ni.setName(extractId(id));
                    ni.setIp(extractHost(id));
                    // Only the id part is compared with the local id, so a heartbeat from another
                    // host that uses the same id would also be flagged as this node.
                    ni.setIsThisNode(ni.getName().equals(_id));
                    ni.setLastHeartBeat(lasthb);
                    listInfos.add(ni);
                } else {
                    // Removals wait until after the loop, because calling nodes.remove while
                    // iterating entrySet would throw ConcurrentModificationException.
                    forExpiry.add(id);
                    SharedCounters.getInstance().logMessage(0, strings[7]+id+strings[3]+expiryMillis+strings[6]);
                }
            }

            if (forExpiry.size() > 0) {
                it = forExpiry.iterator();
                while (it.hasNext()) {
                    String id = (String) it.next();
                    nodes.remove(id);
                }
            }
        }

        ClusterNodeInfo[] infos = (ClusterNodeInfo[]) listInfos.toArray(new ClusterNodeInfo[listInfos.size()]);
        // With no live nodes, the array is empty and no master is set.
        if (infos.length > 0) {
            // the node with the smallest id is the master
            int min = 0;
            String minId = infos[min].getId();
            for (int i = 1; i < infos.length; i++) {
                String id = infos[i].getId();
                if (id.compareTo(minId) < 0) {
                    min = i;
                    minId = id;
                }
            }
            infos[min].setIsMaster(true);
        }

        // The summary text is built only when level 2 is loggable, which avoids string work on
        // every call.
        if (SharedCounters.getInstance().isLoggable(2)) {
            StringBuffer info = new StringBuffer(strings[4]+infos.length+strings[5]);
            for (int i = 0; i < infos.length; i++) {
                info.append('\n');
                info.append(infos[i].toString());
            }
            SharedCounters.getInstance().logMessage(2, info.toString());
        }

        return infos;
    }

    /**
     * Returns the text before the first '-', which is the id the receiver read from the payload.
     * If the id itself contains '-', the split falls inside it. A key with no '-' makes substring
     * throw.
     */
    public String extractId(String s) {
        return s.substring(0, s.indexOf('-'));
    }

    /**
     * Returns the text after the first '-'. With no '-', indexOf gives -1, so the whole string
     * comes back.
     */
    public String extractHost(String s) {
        return s.substring(s.indexOf('-')+1);
    }

    /**
     * Returns {live node count including this one, this node's 1-based position by id}. Only the
     * id parts are compared, and entries equal to the local id add to neither counter. For
     * example, with the local id "c" and live ids "a", "c" and "e": "a" raises lower and higher,
     * "e" raises higher, and "c" adds nothing. The result is {3, 2}.
     */
    public int[] countRank() {
        int[] ret = new int[2];
        long now = System.currentTimeMillis();
        int higher = 0; //live nodes with a different id
        int lower = 0; //live nodes with a smaller id
        ArrayList forExpiry = new ArrayList();
        synchronized (nodes) {
            //for each item, if it has expired, remove it.
            Iterator it = nodes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                String id = (String) me.getKey();
                String idOnly = extractId(id);
                long lasthb = ((Long) me.getValue()).longValue();
                if (now-lasthb < expiryMillis) {
                    //Non-transient, keep it
                    int direction = _id.compareTo(idOnly);
                    if (direction < 0) {
                        higher++;
                    } else if (direction > 0) {
                        lower++;
                        higher++;
                    }
                } else {
                    forExpiry.add(id);
                    SharedCounters.getInstance().logMessage(0, strings[7]+id+strings[3]+expiryMillis+strings[6]);
                }
            }

            if (forExpiry.size() > 0) {
                it = forExpiry.iterator();
                while (it.hasNext()) {
                    String id = (String) it.next();
                    nodes.remove(id);
                }
            }
        }
        ret[0] = higher+1;
        ret[1] = lower+1;
        return ret;
    }

    /**
     * Runs for the life of the process. Each pass sends every peer packet and then sleeps
     * sendInterval. A failed send is logged per packet, so the other peers are still tried. The
     * outer catch keeps the loop alive after any other error.
     */
    private class PacketSender implements Runnable {
        private static String[] strings = {decodeString(decodeChars("")),
                decodeString(decodeChars(""))};

        private static char[] decodeChars(String from) {
            char[] ret = from.toCharArray();
            if (ret.length < 2) ret[0] ^= '0';
            return ret;
        }

        private static String decodeString(char[] from) {
            char[] ret = from;
            for (int i=0,i2=ret.length; i<i2; i++) {
                ret[i] ^= (char)(i%5==0?76:i%5==1?12:i%5==2?87:i%5==3?25:48);
            }
            return new String(ret).intern();
        }

        public void run() {
            while (true) {
                try {
                    // peerPackets is read again on every pass, so a list set by setPeerAddresses
                    // takes effect on the next round.
                    for (int i = 0; i < peerPackets.length; i++) {
                        try {
                            sendSocket.send(peerPackets[i]);
                        } catch (Throwable t) {
                            SharedCounters.getInstance().logMessageException(0, strings[1], t);
                        }
                        if (TypedProperties.singleIteration)
                            break;
                    }
                    try {
                        Thread.sleep(sendInterval);
                    } catch (InterruptedException e) {
                    }
                } catch (Throwable t) {
                    SharedCounters.getInstance().logMessageException(0, strings[0], t);
                }
            }
        }
    }

    private class PacketReceiver implements Runnable {
        /**
         * A single buffer is reused for every receive, and payloads longer than 512 bytes are cut
         * off.
         */
        DatagramPacket packet = new DatagramPacket(new byte [512], 512);
        private static String[] strings = {decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars(""))};

        private static char[] decodeChars(String from) {
            char[] ret = from.toCharArray();
            if (ret.length < 2) ret[0] ^= 0x1b;
            return ret;
        }

        private static String decodeString(char[] from) {
            char[] ret = from;
            for (int i=0,i2=ret.length; i<i2; i++) {
                ret[i] ^= (char)(i%5==0?43:i%5==1?84:i%5==2?74:i%5==3?120:27);
            }
            return new String(ret).intern();
        }

        public void run() {
            while (true) {
                try {
                    receiveSocket.receive(packet);
                    // The payload is decoded with the charset named in strings[3]. The sender's
                    // address is appended, so the same id sent from two hosts gives two entries.
                    String id = new String(packet.getData(), packet.getOffset(), packet.getLength(), strings[3]);
                    String ip = packet.getAddress().getHostAddress();
                    String fullId = id+'-'+ip;
                    Object existing;
                    synchronized (nodes) {
                        // put overwrites the old timestamp, so a repeat heartbeat refreshes the
                        // node. put returns null only for a key that was absent, so the log line
                        // below fires for a new node, or for one that was expired and has
                        // returned.
                        existing = nodes.put(fullId, new Long(System.currentTimeMillis()));
                    }
                    if (existing == null) {
                        SharedCounters.getInstance().logMessage(133, strings[2]+fullId+strings[0]+ip);
                    }
                } catch (Throwable t) {
                    // A failure is logged and followed by a 60-second pause before listening
                    // again, so a lasting socket error does not spin the loop.
                    SharedCounters.getInstance().logMessageException(0, strings[1], t);
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
    }

    /**
     * Both sockets and the timing fields are set before the threads start, because the threads
     * read them with no further checks. Socket or address errors here propagate as exceptions, and
     * no threads are started yet when that happens.
     */
    public NodeDiscovery(TypedProperties props) throws Exception {
        nodes = new HashMap();
        peerPackets = new DatagramPacket[0];

        _id = Checksum.generateId(12); // 12-character id of this node
        // The default port is 6732. The same value is the destination port in every peer packet,
        // so all nodes must agree on it.
        port = props.getIntDefault(strings[16], 6732);
        // This setting is optional. When it is absent, the receive socket binds to all local
        // addresses on port.
        String bindOnIp = props.getStringChecked(strings[10], false);
        InetAddress localIp = (bindOnIp == null) ? null : InetAddress.getByName(bindOnIp);
        if (localIp == null) {
            receiveSocket = new DatagramSocket(port);
        } else {
            receiveSocket = new DatagramSocket(port, localIp);
        }

        // The send socket binds to any free port. Receivers key nodes by source IP only, so the
        // sending port does not matter.
        sendSocket = new DatagramSocket();
        sendInterval = props.getLongDefault(strings[13], 20000L);
        expiryMillis = props.getLongDefault(strings[15], 100000L);

        Thread t;
        // All three threads are daemons, so they never keep the JVM running by themselves.
        t = new Thread(new PacketReceiver(), strings[8]);
        t.setDaemon(true);
        t.start();

        //send
        t = new Thread(new PacketSender(), strings[14]);
        t.setDaemon(true);
        t.start();

        t = new Thread(new ExpiryReaper(), strings[17]);
        t.setDaemon(true);
        t.start();

        // A TreeSet sorts the configured peer addresses and drops duplicates before the packets
        // are built.
        TreeSet ts = new TreeSet();
        Enumeration peers = props.suffixesWithPrefix(strings[9]);
        while (peers.hasMoreElements()) {
            ts.add(props.getString(strings[9]+peers.nextElement()));
            if (TypedProperties.singleIteration)
                break;
        }

        setPeerAddresses(ts);

        announcement = strings[12]+port+strings[11]+_id;
    }

    public String getAnnouncement() {
        return announcement;
    }

    /**
     * The id is encoded once with the charset named in strings[0], and every packet shares that
     * one byte array. Each address is resolved with InetAddress.getByName. An unresolvable name
     * throws before the assignment at the end, which leaves the previous peer list in place.
     */
    public void setPeerAddresses(Collection peerIps) throws Exception {
        ArrayList packets = new ArrayList();
        byte[] dg = _id.getBytes(strings[0]);
        Iterator it = peerIps.iterator();
        while (it.hasNext()) {
            String ip = (String) it.next();
            packets.add(new DatagramPacket(dg, dg.length, InetAddress.getByName(ip), port));
            if (TypedProperties.singleIteration)
                break;
        }
        peerPackets = (DatagramPacket[]) packets.toArray(new DatagramPacket[packets.size()]);
    }

    /**
     * Small demo. A daemon thread prints the node list every 2 seconds, while the main thread
     * prints the result of countRank every second.
     */
    public static void main(String[] args) {
        try {
            SharedCounters.getInstance().setLevel(-1);
            final NodeDiscovery discovery = new NodeDiscovery(new TypedProperties());
            Thread t = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                            }
                            ClusterNodeInfo[] nodes = discovery.listNodes();
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < nodes.length; i++) {
                                sb.append(nodes[i]+"\n");
                                if (TypedProperties.singleIteration)
                                    break;
                            }
                            System.out.println(sb.toString());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            while (true) {
                Thread.sleep(1000);
                int[] counts = discovery.countRank();
                System.out.println(strings[2]+counts[0]+strings[1]+counts[1]);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    private static char[] decodeChars(String from) {
        char[] ret = from.toCharArray();
        if (ret.length < 2) ret[0] ^= 'D';
        return ret;
    }

    /**
     * XORs each char in place with a key that cycles over five values by position, then returns
     * the interned String. The array passed in is changed.
     */
    private static String decodeString(char[] from) {
        char[] ret = from;
        for (int i=0,i2=ret.length; i<i2; i++) {
            ret[i] ^= (char)(i%5==0?2:i%5==1?9:i%5==2?13:i%5==3?18:68);
        }
        return new String(ret).intern();
    }

    /**
     * Runs a sweep every expiryMillis + 5000 ms (105000 by default) and removes entries older than
     * expiryMillis. The check here uses '>', so an entry exactly expiryMillis old survives this
     * sweep.
     */
    private class ExpiryReaper implements Runnable {
        private static String[] strings = {decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))};
        /**
         * This list is reused across sweeps and cleared after each removal, so names never carry
         * over to the next round.
         */
        ArrayList expired;

        private static char[] decodeChars(String from) {
            char[] ret = from.toCharArray();
            if (ret.length < 2) ret[0] ^= '&';
            return ret;
        }

        private static String decodeString(char[] from) {
            char[] ret = from;
            for (int i=0,i2=ret.length; i<i2; i++) {
                ret[i] ^= (char)(i%5==0?113:i%5==1?62:i%5==2?81:i%5==3?75:38);
            }
            return new String(ret).intern();
        }

        public ExpiryReaper() {
            expired = new ArrayList();
        }

        public void run() {
            while (true) {
                try {
                    long now = System.currentTimeMillis();
                    synchronized (nodes) {
                        Iterator i = nodes.entrySet().iterator();
                        while (i.hasNext()) {
                            Map.Entry me = (Map.Entry) i.next();
                            String nodeName = (String) me.getKey();
                            Long timestamp = (Long) me.getValue();
                            if (now-timestamp.longValue() > expiryMillis) {
                                SharedCounters.getInstance().logMessage(0, strings[0]+nodeName+ strings[2]+expiryMillis+ strings[3]);
                                expired.add(nodeName);
                            }
                        }
                        if (expired.size() > 0) {
                            i = expired.iterator();
                            while (i.hasNext()) {
                                nodes.remove(i.next());
                                if (TypedProperties.singleIteration)
                                    break;
                            }
                            expired.clear();
                        }
                    }
                    try {
                        Thread.sleep(expiryMillis+5000);
                    } catch (InterruptedException e) {
                    }
                } catch (Throwable t) {
                    // After an unexpected error, the thread logs it and waits 60 seconds before
                    // sweeping again.
                    SharedCounters.getInstance().logMessageException(0, strings[1], t);
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException ie) { }
                }
            }
        }
    }

}
