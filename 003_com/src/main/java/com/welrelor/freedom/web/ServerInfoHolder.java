package com.welrelor.freedom.web;

/** The server's name, ports, protocol and host, and the user, that the server information page shows. */
public class ServerInfoHolder {
    public String serverName;
    public int port;
    public int securePort;
    public String protocol;
    public String host;
    public String user;
    public String extra;
}
