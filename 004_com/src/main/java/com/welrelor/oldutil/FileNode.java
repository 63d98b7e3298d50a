/*
 * Pairs a File with the label a tree shows for it; toString returns that label.
 */
package com.welrelor.oldutil;

import java.io.File;

public class FileNode
{
	protected File file;
	protected String name;

	public FileNode(File file, String name) {
		this.file = file;
		this.name = name;
	}

	public File getFile() {return file;}
	public String toString() {return name;}

}
