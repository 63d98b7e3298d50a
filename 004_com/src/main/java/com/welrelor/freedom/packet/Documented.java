package com.welrelor.freedom.packet;

import com.welrelor.freedom.server.Connection2;

public interface Documented {
	public Connection2 getDocument();
}
