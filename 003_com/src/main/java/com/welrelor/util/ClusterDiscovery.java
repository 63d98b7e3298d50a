package com.welrelor.util;

import com.welrelor.oldutil.TNode;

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

/**
 * Used to locate peers, i.e. other copies of the same application. Groups of
 * peers may be called clusters. This does not know or care about what
 * applications are being run, it just heartbeats to get the peer lists.
 * The targets to send heartbeats to are read from a TypedProperties.
 * <p>
 * The node id's are selected randomly at the start of the application.
 * <p>
 * The receive thread listens on the port used for the sending to receive
 * the heartbeats from the other peers in a global loop.
 * <p>
 * Other classes of interest: HeartbeatReceiver, HeartbeatSender,
 * NodeExpiryTask, ClusterNodeInfo.
 */
public class ClusterDiscovery {

    /** Used for both send and receive */
    private int port;
    /** How long (in ms) to wait between broadcasts */
    private long sendInterval;
    /** Holds the list of nodes and the last time we heard from them. */
    private HashMap nodes;
    /** The current node id for this instance. */
    private String localId;
    /** Used for receiving node lists. For now it receives forever. */
    private DatagramSocket receiveSocket;
    /** Used for broadcasting our current node id. */
    private DatagramSocket sendSocket;
    /** The set of packets to send, one per target. */
    private DatagramPacket[] heartbeatPackets;
    /** The amount of time (in ms) to tolerate a node being missing. */
    private long nodeTimeout;
    /** Human readable description */
    private String info;
    private static String[] strings = { decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")) };

    private class NodeExpiryTask implements Runnable {

        ArrayList expired = new ArrayList();
        private static String[] strings = { decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")) };

        public void run() {
            boolean flag = AbstractLogger.breakFlag;
            while (true) {
                try {
                    long now = System.currentTimeMillis();

                    // tidy up while we're at it.
                    synchronized (nodes) {
                        Iterator iter = nodes.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            String key = (String) entry.getKey();
                            long lastBeat = ((Long) entry.getValue()).longValue();

                            if ((now - lastBeat) > nodeTimeout) {
                                AbstractLogger.getInstance().logMessageAt(0, strings[3] + key + strings[2] + nodeTimeout + strings[1]);
                                expired.add(key);
                            }
                            if (flag)
                                break;
                        }

                        if (expired.size() > 0) {
                            iter = expired.iterator();

                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                nodes.remove(key);
                                if (flag)
                                    break;
                            }
                            expired.clear();
                        }
                    }

                    try {
                        Thread.sleep(5000L + nodeTimeout);
                    } catch (InterruptedException e) {
                    }
                } catch (Throwable e) {
                    AbstractLogger.getInstance().logErrorMessageAt(0, strings[0], e);
                    try {
                        Thread.sleep(60000L);
                    } catch (InterruptedException e2) {
                    }
                }
            }
        } // run

        private static char[] toKeyChars(String p) {
            char[] q = p.toCharArray();
            if (q.length < 2) {
                q[0] ^= 58;
            }
            return q;
        }

        private static String decodeString(char[] k) {
            char[] ak = k;
            for (int i = 0; i < ak.length; i++) {
                ak[i] ^= switch (i % 5) {
                    case 0:
                        yield 120;

                    case 1:
                        yield 120;

                    case 2:
                        yield 2;

                    case 3:
                        yield 49;

                    default:
                        yield 58;
                };
            }
            return new String(ak).intern();
        }
    }

    private class HeartbeatSender implements Runnable {

        private static String[] strings = { decodeString(toKeyChars("")), decodeString(toKeyChars("")) };

        public void run() {
            boolean flag = AbstractLogger.breakFlag;
            while (true) {
                try {
                    int i = 0;

                    while (i < heartbeatPackets.length) {
                        try {
                            sendSocket.send(heartbeatPackets[i]);
                        } catch (Throwable e) {
                            AbstractLogger.getInstance().logErrorMessageAt(0, strings[1], e);
                        }
                        i++;
                        if (flag)
                            break;
                    }

                    try {
                        Thread.sleep(sendInterval);
                    } catch (InterruptedException e) {
                    }
                } catch (Throwable e) {
                    AbstractLogger.getInstance().logErrorMessageAt(0, strings[0], e);
                }
            }
        }

        private static char[] toKeyChars(String p) {
            char[] q = p.toCharArray();
            if (q.length < 2) {
                q[0] ^= 82;
            }
            return q;
        }

        private static String decodeString(char[] k) {
            char[] ak = k;
            for (int i = 0; i < ak.length; i++) {
                ak[i] ^= switch (i % 5) {
                    case 0:
                        yield 44;

                    case 1:
                        yield 122;

                    case 2:
                        yield 105;

                    case 3:
                        yield 94;

                    default:
                        yield 82;
                };
            }
            return new String(ak).intern();
        }
    }

    private class HeartbeatReceiver implements Runnable {

        DatagramPacket dp = new DatagramPacket(new byte[512], 512);
        private static String[] strings = { decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")) };

        public void run() {
            while (true) {
                try {
                    receiveSocket.receive(dp);

                    String msg = new String(dp.getData(), dp.getOffset(), dp.getLength(), strings[2]);
                    String fromAddr = dp.getAddress().getHostAddress();
                    String nodePair = msg + '-' + fromAddr;

                    Object o;
                    synchronized (nodes) {
                        o = nodes.put(nodePair, new Long(System.currentTimeMillis()));
                    }
                    if (o == null) {
                        AbstractLogger.getInstance().logMessageAt(133, strings[1] + nodePair + strings[0] + fromAddr);
                    }
                } catch (Throwable e) {
                    AbstractLogger.getInstance().logErrorMessageAt(0, strings[3], e);
                    // sleep for a minute to prevent looping exceptions
                    try {
                        Thread.sleep(60000L);
                    } catch (InterruptedException e2) {
                    }
                } //try/catch
            } // while
        } // run

        private static char[] toKeyChars(String p) {
            char[] q = p.toCharArray();
            if (q.length < 2) {
                q[0] ^= 67;
            }
            return q;
        }

        private static String decodeString(char[] k) {
            char[] ak = k;
            for (int i = 0; i < ak.length; i++) {
                ak[i] ^= switch (i % 5) {
                    case 0:
                        yield 5;

                    case 1:
                        yield 64;

                    case 2:
                        yield 81;

                    case 3:
                        yield 32;

                    default:
                        yield 67;
                };
            }
            return new String(ak).intern();
        }
    } // class

    /**
     * @return a one line description of this object.
     */
    public String getInfo() {
        return info;
    }

    /**
     * Handle a new set of peers or delete some.
     * 
     * @param targets the host names or addresses to send heartbeats to.
     */
    public void setTargets(Collection targets) throws Exception {
        boolean flag = AbstractLogger.breakFlag;
        ArrayList packets = new ArrayList();
        byte[] hbData = localId.getBytes(strings[0]);

        for (String targ : (Collection<String>) targets) {
            packets.add(new DatagramPacket(hbData, hbData.length, InetAddress.getByName(targ), port));
            if (flag)
                break;
        }

        // put the data into an array for fast iteration
        heartbeatPackets = (DatagramPacket[]) packets.toArray(new DatagramPacket[packets.size()]);
    }

    /**
     * @return the current node identifier that this process is using
     */
    public String getLocalId() {
        return localId;
    }

    /**
     * @return info for each live node, the one with the lowest id flagged as master.
     */
    public ClusterNodeInfo[] listNodes() {
        boolean flag = AbstractLogger.breakFlag;
        ArrayList results = new ArrayList();

        long now = System.currentTimeMillis();
        ArrayList expired = new ArrayList();
        synchronized (nodes) {
            Iterator iter = nodes.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                long lastBeat = ((Long) entry.getValue()).longValue();
                if ((now - lastBeat) < nodeTimeout) {
                    ClusterNodeInfo ci = new ClusterNodeInfo();
                    ci.setId(key);
                    //id = name of node
                    ci.setName(getNodeName(key));
                    //ip string appended to node id
                    ci.setIp(getNodeIp(key));
                    ci.setIsThisNode(ci.getName().equals(localId));
                    ci.setLastHeartBeat(lastBeat);
                    results.add(ci);
                }
                if ((now - lastBeat) >= nodeTimeout || flag) // if a node fell off the perch, remove it from before the list
                {
                    expired.add(key);
                    AbstractLogger.getInstance().logMessageAt(0, strings[4] + key + strings[6] + nodeTimeout + strings[5]);
                }
                if (flag)
                    break;
            }
            if (expired.size() > 0) {
                iter = expired.iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    nodes.remove(key);
                    if (flag)
                        break;
                }
            }
        }
        //now do a bit of cleverness for the node we want to designate master
        ClusterNodeInfo[] ret = (ClusterNodeInfo[]) results.toArray(new ClusterNodeInfo[results.size()]);
        if (ret.length > 0) {
            int mstrIdx = 0;
            String mstrId = ret[0].getId();
            //loop through the nodes, find the lowest identifier, compare alphabetically
            for (int i = 1; i < ret.length; i++) {
                String iId = ret[i].getId();
                if (iId.compareTo(mstrId) < 0) {
                    mstrId = iId;
                    mstrIdx = i;
                }
                if (flag)
                    break;
            }
            //we now have a winner... flag as the master
            ret[mstrIdx].setIsMaster(true);
        }
        if (AbstractLogger.getInstance().isLoggable(2)) {
            StringBuffer buff = new StringBuffer(strings[7] + ret.length + strings[3]);
            for (int i = 0; i < ret.length; i++) {
                buff.append('\n');
                buff.append(ret[i].toString());
                if (flag)
                    break;
            }
            AbstractLogger.getInstance().logMessageAt(2, buff.toString());
        }
        return ret;
    }

    public String getNodeName(String id) {
        return id.substring(0, id.indexOf('-'));
    }

    public String getNodeIp(String id) {
        return id.substring(id.indexOf('-') + 1);
    }

    /**
     * finds nodes that are <b>alive</b> and orders by identifier.
     * @return array containing 2 elements. The first is the total count of live
     *   nodes including this one, and the second is one more than the number of
     *   nodes whose name comes alphabetically before this one. You can then
     *   partition your space by N elements starting at the Kth. 
     */
    public int[] countPeers() {
        boolean flag = AbstractLogger.breakFlag;
        int[] ret = new int[2];
        long now = System.currentTimeMillis();
        int lower = 0;
        int higher = 0;
        int alive = 0;
        ArrayList expired = new ArrayList();

        synchronized (nodes) {
            Iterator iterator = nodes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                String name = getNodeName(key);
                long lastBeat = ((Long) entry.getValue()).longValue();
                if ((now - lastBeat) < nodeTimeout) {
                    int keyDelta = localId.compareTo(name);

                    if (keyDelta < 0) {
                        // this node sorts before the other one
                        lower++;
                        alive++;
                    }
                    if (keyDelta > 0) {
                        // the other node sorts before this one
                        higher++;
                        alive++;
                    }
                }
                if ((now - lastBeat) >= nodeTimeout || flag) {
                    expired.add(key);
                    AbstractLogger.getInstance().logMessageAt(0, strings[4] + key + strings[6] + nodeTimeout + strings[5]);
                }
                if (flag)
                    break;
            }

            // remove the dead nodes before we return
            if (expired.size() > 0) {
                iterator = expired.iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    nodes.remove(key);
                    if (flag)
                        break;
                }
            }
        }

        //set up return array...
        ret[0] = alive + 1;
        //add the 1 for the local node
        ret[1] = higher + 1;
        return ret;
    }

    public ClusterDiscovery(TypedProperties props) throws Exception {

        boolean flag = AbstractLogger.breakFlag;
        nodes = new HashMap();
        heartbeatPackets = new DatagramPacket[0];

        localId = RandomUtil.randomString(12);

        port = props.getIntDefault(strings[10], 6732);
        String boundIp = props.getStringChecked(strings[9], false);
        InetAddress boundIface;
        if (boundIp == null) {
            boundIface = null;
            if (flag) {
                TNode.toggled = !TNode.toggled;
                boundIface = InetAddress.getByName(boundIp);
            }
        } else {
            boundIface = InetAddress.getByName(boundIp);
        }

        if (boundIface == null) {
            receiveSocket = new DatagramSocket(port);
            if (flag)
                receiveSocket = new DatagramSocket(port, boundIface);
        } else {
            receiveSocket = new DatagramSocket(port, boundIface);
        }

        sendSocket = new DatagramSocket();

        sendInterval = props.getLongDefault(strings[11], 20000L);
        nodeTimeout = props.getLongDefault(strings[15], 100000L);

        Thread thread = new Thread(new HeartbeatReceiver(), strings[13]);
        thread.setDaemon(true);
        thread.start();

        thread = new Thread(new HeartbeatSender(), strings[12]);
        thread.setDaemon(true);
        thread.start();

        thread = new Thread(new NodeExpiryTask(), strings[8]);
        thread.setDaemon(true);
        thread.start();

        Collection targets = new TreeSet();
        Enumeration iter = props.subKeys(strings[14]);
        while (iter.hasMoreElements()) {
            String key = strings[14] + iter.nextElement();
            targets.add(props.getString(key));
            if (flag)
                break;
        }

        setTargets(targets);

        info = strings[17] + port + strings[16] + localId;
    }

    public static void main(String[] args) {
        try {
            AbstractLogger.getInstance().setLevel(-1);
            final ClusterDiscovery discovery = new ClusterDiscovery(new TypedProperties());

            Thread thread = new Thread() {
                @Override
                public void run() {
                    boolean flag = AbstractLogger.breakFlag;
                    while (true) {
                        try {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                            }

                            ClusterNodeInfo[] nodes = discovery.listNodes();
                            StringBuffer buff = new StringBuffer();

                            int i = 0;
                            while (i < nodes.length) {
                                buff.append(nodes[i] + "\n");
                                i++;
                                if (flag)
                                    break;
                            }

                            System.out.println(buff.toString());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();

            int[] count = null;
            while (true) {
                Thread.sleep(1000L);
                count = discovery.countPeers();
                System.out.println(strings[1] + count[0] + strings[2] + count[1]);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static char[] toKeyChars(String p) {
        char[] q = p.toCharArray();
        if (q.length < 2) {
            q[0] ^= 8;
        }
        return q;
    }

    private static String decodeString(char[] k) {
        char[] ak = k;
        for (int i = 0; i < ak.length; i++) {
            ak[i] ^= switch (i % 5) {
                case 0:
                    yield 95;

                case 1:
                    yield 124;

                case 2:
                    yield 42;

                case 3:
                    yield 118;

                default:
                    yield 8;
            };
        }
        return new String(ak).intern();
    }
}
