package com.welrelor.util;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter
{
	private static final DirectoryFilter INSTANCE = new DirectoryFilter();
	
	/** 
	 * @see java.io.FileFilter#accept(File)
	 */
	public boolean accept(File pathObj)
	{
		return pathObj.isDirectory();
	}

    /**
     * get an instance
     * @return the shared instance
     */
    public static DirectoryFilter getInstance() {
        return INSTANCE;
    }
    
}
