package com.welrelor.util.loader;

public class DelegatingClassLoader extends ClassLoader {
	private ClassLoader master;
	private ClassLoader slave;
	
	public DelegatingClassLoader(ClassLoader master, ClassLoader slave) {
		this.master = master;
		this.slave = slave;
	}
	
	public Class loadClass(String className) throws ClassNotFoundException {
		try {
			return master.loadClass(className);
		} catch (Exception ex) {
			return slave.loadClass(className);
		}
	}
}
