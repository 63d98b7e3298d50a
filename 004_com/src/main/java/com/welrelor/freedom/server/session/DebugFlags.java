package com.welrelor.freedom.server.session;

public class DebugFlags
{

	public static boolean enabled = false;

}
