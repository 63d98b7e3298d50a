package com.welrelor.util.loader;

public interface MessageSink {
	public abstract void print(String msg);
}
