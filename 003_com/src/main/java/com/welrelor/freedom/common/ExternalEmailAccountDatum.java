/*
 * Holds the settings for one external email account (server, user, password, target folder, port
 * and on/off flags) as a Datum node that is hidden from the tree. update copies most settings from
 * another instance, and the rest are set through the plain setters.
 */
package com.welrelor.freedom.common;

public class ExternalEmailAccountDatum extends Datum implements Command
{
    /**
     * Port starts at 110 unless set through setPort or update.
     */
    int port = 110;

    String serverName;
    String userName;
    String toFolder;
    String password;
    boolean leaveOnServer;
    boolean asDaemon;
    boolean onLogin;
    boolean ssl;

    /**
     * Server, user and password start empty and toFolder starts as strings[1]. leaveOnServer,
     * onLogin and ssl keep Java's default false.
     */
    public ExternalEmailAccountDatum(String name)
    {
        super(name);
        serverName = "";
        userName = "";
        password = "";
        asDaemon = false;
        toFolder = strings[1];
    }

    public String getIconResourcePath()
    {
        return strings[0];
    }

    /**
     * Returning false keeps account nodes out of whatever filters on isVisible.
     */
    public boolean isVisible()
    {
        return false;
    }

    /**
     * Copies server, user, folder, password, daemon, leave-on-server and port from newData.
     * onLogin and ssl are not copied and keep their current values.
     */
    public void update(ExternalEmailAccountDatum newData)
    {
        serverName = newData.serverName;
        userName = newData.userName;
        toFolder = newData.toFolder;
        password = newData.password;
        asDaemon = newData.asDaemon;
        leaveOnServer = newData.leaveOnServer;
        port = newData.port;
    }

    public String getServerName()
    {
        return serverName;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getToFolder()
    {
        return toFolder;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean getLeaveOnServer()
    {
        return leaveOnServer;
    }

    public boolean getAsDaemon()
    {
        return asDaemon;
    }

    public boolean getOnLogin()
    {
        return onLogin;
    }

    public boolean getSsl()
    {
        return ssl;
    }

    public int getPort()
    {
        return port;
    }

    public void setServerName(String s)
    {
        serverName = s;
    }

    public void setUserName(String s)
    {
        userName = s;
    }

    public void setToFolder(String s)
    {
        toFolder = s;
    }

    public void setPassword(String s)
    {
        password = s;
    }

    public void setLeaveOnServer(boolean flag)
    {
        leaveOnServer = flag;
    }

    public void setAsDaemon(boolean flag)
    {
        asDaemon = flag;
    }

    public void setOnLogin(boolean flag)
    {
        onLogin = flag;
    }

    public void setPort(int i)
    {
        port = i;
    }

    public void setSsl(boolean flag)
    {
        ssl = flag;
    }

    private static char[] toScrambledChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= '|';
        return chars;
    }

    private static String unscrambleString(char chars[])
    {
        char result[] = chars;
        for(int i = 0; i < result.length; i++)
            result[i] ^= switch (i % 5) {
                case 0: yield 'j';
                case 1: yield ':';
                case 2: yield '\r';
                case 3: yield 'V';
                default: yield '|';
            };
        return (new String(result)).intern();
    }

    static
    {
        // Index 0 is the icon resource path and 1 the default toFolder.
        strings = (new String[] {
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))
        });
    }

    private static String strings[];
}
