/*
 * Returns an error message when the configured JDBC driver is HSQLDB and the file named after the
 * "jdbc:hsqldb:" prefix of DB.Url does not exist. It returns null for other drivers, for other URL
 * forms, or when the file is present.
 */
package com.welrelor.freedom.startupcheck;

import com.welrelor.freedom.api.ConfigSerializer;
import com.welrelor.util.ConfigProperties;

import java.io.File;

/**
 * Checks that the HSQLDB database file exists.
 */
public class DatabaseFileCheck implements ConfigSerializer {
	public String serializeConfig(ConfigProperties config) throws Exception {
		String driver = config.getRawString("DB.JdbcDriver", true);
		if (driver.equals("org.hsqldb.jdbcDriver")) {
			String uri = config.getRawString("DB.Url", true);
			String hsqlPrefix = "jdbc:hsqldb:";
			if (uri.startsWith(hsqlPrefix)) {
				// For "jdbc:hsqldb:data/mail" the path checked is "data/mail", relative to the
				// working directory.
				String path = uri.substring(hsqlPrefix.length());
				if (!new File(path).exists())
					return "The Database file (" + path + ") is missing";
			}
		}
		return null;
	}
}
