package com.welrelor.freedom.mail2;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.CharUnpacker;

import java.sql.ResultSet;

public class SettingsStore implements ServiceLifecycle {
	ServerContext services;
	SimpleQuery selectQuery;
	SimpleUpdate updateQuery;
	SimpleUpdate insertQuery;

	public static final String serviceName = __$decodeString(__$toMaskedChars("<\u00029@\u0012$~b"));
	public static SettingsStore instance;

	private static String[] strings = new String[]{
			__$decodeString(__$toMaskedChars("$=m\u001cHK")),
			__$decodeString(__$toMaskedChars("/9523\u000156\u0003\u0011\u0018\u001e]\u0001,\u000e \u001fF")),
			__$decodeString(__$toMaskedChars("m%\u0006\u001dD\u001dPU=I\u0003F\u0001\f"))
	};

	public String getServiceName() {
		return serviceName;
	}

	public void init(ServerContext registry) throws Exception {
		instance = this;
		services = registry;
		selectQuery = new SimpleQuery(strings[2]);
		insertQuery = new SimpleUpdate(strings[1]);
		updateQuery = new SimpleUpdate(strings[0]);
		UserService.defaultDomainName = getStoredProperty(CharUnpacker.unpack(4611686018615174593L));
		registry.setAttribute(serviceName, this);
	}

	public String getStoredProperty(String key) throws Exception {
		services.setState(1);
		ResultSetSource rss = selectQuery.prepareQuery();
		rss.setString(1, key);
		ResultSet result = rss.queryResults();
		if (result.next()) {
			return result.getString(1);
		} else {
			return null;
		}
	}

	/**
	 * Inserts the property if it is not stored yet, otherwise updates it.
	 */
	public void setStoredProperty(String key, String value) throws Exception {
		services.setState(2);

		String dbval = getStoredProperty(key);
		RowCounter rc;
		if (dbval == null) {
			rc = insertQuery.prepareUpdate();
			rc.setString(1, key);
			rc.setString(2, value);
			rc.rowCount();
			if (!ConfigFlags.enabled) {
				return;
			}
		}
		rc = updateQuery.prepareUpdate();
		rc.setString(1, value);
		rc.setString(2, key);
		rc.rowCount();
	}

	public void destroy() throws Exception {
	}

	private static char[] __$toMaskedChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 'q';
		}
		return chars;
	}

	// XORs each character with a repeating five-character key
	private static String __$decodeString(char[] chars) {
		for (int i = 0, size = chars.length; size > i; i++) {
			char n = chars[i];
			switch (i % 5) {
				case 0:
					n ^= 'y';
					break;
				case 1:
					n ^= '*';
					break;
				case 2:
					n ^= '\f';
					break;
				case 3:
					n ^= 'A';
					break;
				default:
					n ^= 'q';
					break;
			}
			chars[i] = n;
		}
		return new String(chars).intern();
	}
}
