package com.welrelor.directory;

/**
 * Where a user of a directory (cluster of servers) lives: the account's name and mail address,
 * and the host and port of the server that holds it. Made by LdapDirectory.lookup, which makes
 * one only when the directory gives host, name and port; written from its callers.
 */
public class DirectoryEntry {
    public String name;
    public String host;
    public String address;
    public int port;

    public boolean isActive() {
        return host != null;
    }
}
