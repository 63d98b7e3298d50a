package com.welrelor.oldutil;

public interface Handler {
	public void handle();
	public void handleWith(AppletLoader loader)
		throws Exception;
}
