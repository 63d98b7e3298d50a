package com.welrelor.freedom.model;

/**
 * FileItem answers true.
 */
public interface FileNode2
{
	/**
	 * Whether this node is a file.
	 */
	public boolean isFile();
}
