package com.welrelor.util.jdbc;

import com.welrelor.util.TypedProperties;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Where a database is and how to sign in to it: the JDBC driver class, the URL, the user and
 * the password; opens connections with a driver loaded by a given class loader (the drivers
 * may come from a folder of jars that the application's loader does not see).
 */
public class ConnectionSettings {

    public String driverName;

    public String url;

    public String user;

    public String password;

    public ConnectionSettings() {
    }

    public ConnectionSettings(String driverName, String url, String user, String password) {
        this.driverName = driverName;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /** The settings of a configuration section, with the keys of the DB.* settings. */
    public ConnectionSettings(TypedProperties section) throws Exception {
        this(section.getString("JdbcDriver"), section.getString("Url"), section.getString("Username"), section.getString("Password"));
    }

    /** Opens a connection, loading the driver with <code>loader</code>. */
    public Connection connectWithLoader(ClassLoader loader) throws Exception {
        Driver driver = (Driver) Class.forName(driverName, true, loader).getDeclaredConstructor().newInstance();
        Properties info = new Properties();
        if (user != null)
            info.setProperty("user", user);
        if (password != null)
            info.setProperty("password", password);
        Connection connection = driver.connect(url, info);
        if (connection == null)
            throw new SQLException("the driver " + driverName + " does not take the URL " + url);
        return connection;
    }

    /** Opens a connection with a driver that the application's class loader finds. */
    public Connection connect2() throws Exception {
        return connectWithLoader(getClass().getClassLoader());
    }
}
