package com.welrelor.util.loader;

public class ConsoleSink implements MessageSink {
	
	public void print(String content) {
		System.out.println(content);
	}
}
