package com.welrelor.util.loader;

import com.welrelor.util.ByteSlice;

public interface ClassSource {
	
	public ByteSlice findClassBytes(String classname) throws Exception;
	
	public String[] getSourceNames();
}
