package com.welrelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handler for property data in inclusion format.
 * <p>&nbsp;<br>
 * This class overrides <code>InputStreamProperties</code> so it can take as property name an
 * inclusion directive. An example is:
 * <blockquote><pre>%INCLUDE%NAME     mainConfig.txt</pre></blockquote>
 * If we load a property file that contains a line as the one before, then an object of this class
 * will try to load the file 'mainConfig.txt' from the folder of the current file.
 * The file is of the same format as the current one.
 * If it exists, it is loaded. If it does not exist, then this directive is ignored,
 * unless the file is required to be present.
 * </p><p>
 * File ending in '.dat' are encrypted.
 * </p>
 */
public class CfgProperties extends InputStreamProperties 
{

	/**
	 * Set before parsing so that error messages and includes during the load can see it. It stays
	 * null for instances from the private constructor, and for those getChildFile and
	 * loadInputStream throw NullPointerException.
	 */
	private String currentFileName;
	
	/**
	 * Create and load properties data.
	 * @param filename The configuration file name.
	 */
	public CfgProperties(String filename) throws Exception 
	{
		load(filename);
	}
	
	private CfgProperties() 
	{
	}
	
	/**
	 * Create this instance from programm parameters.
	 * <p>
	 * This constructor requires one parameter in the following form 
	 * <blockquote>-cfg=<em>configuration file</em></blockquote>
	 * to specify the file name of the properties configuration file.
	 * The input array of strings is scanned for the first parameter of this form.
	 * The rest of the array is ignored.
	 * </p> 
	 */ 
	public CfgProperties(String[] args) throws Exception
	{
		String filename = null;
		int len = args.length;
		boolean found = false;
		for ( int i = 0; i<len && !found; i++ )
		{
			// Only the first "-cfg=" argument counts, and an empty name after it throws.
			if ( args[i].startsWith("-cfg=") )
			{
				filename = args[i].substring("-cfg=".length());
				if ( filename.length()==0 ) 
					throw new Exception("Bad command line: filename required after '-cfg='");
				found = true;
			}
		}
		if ( !found )
			throw new Exception("Missing parameter: -cfg<configuration file>");
		load(filename);
	}
	
	protected ExtProperties createEmptyProperties()
	{
		return new CfgProperties();
	}
	
	protected String getCoordinates()
	{
		// Example: " (file: Main.cfg - line: 12)".
		return " (file: " + currentFileName + " - line: " + getCurrentLine() + ')';
	}

	protected InputStreamProperties includeProperties(String includeValue, boolean mustBePresent) throws Exception
	{
		File childFile = getChildFile(includeValue);
		String absoluteChildFileName = childFile.getAbsolutePath();
		
		if ( !childFile.exists() )
		{
			if ( mustBePresent )
			{
				throw new Exception("File not found: " + absoluteChildFileName);
			}
			else
			{
				// An optional missing file yields an empty instance, so the directive adds
				// nothing.
				return new CfgProperties();
			}
		}
		else
		{
			// Loading by absolute path makes the child's own includes resolve against the child's
			// folder.
			return new CfgProperties(absoluteChildFileName);
		}
	}
	
	/**
	 * A bare file name has no parent folder. The null parent then makes path resolve on its own,
	 * against the working directory.
	 */
	private File getChildFile(String path) throws Exception
	{
		// parse this file
		File thisFile = new File(currentFileName);
		// get parent folder
		File thisFolder = thisFile.getParentFile();
		// get the child file
		return new File(thisFolder, path);
	}
	
	/**
	 * Loads the resource with the given relative path, using the containing folder as the base 
	 * folder, and returns a new input stream containing the resource.
	 * <p>
	 * The relative path may be any path that can be handled by <code>java.io.File</code>.
	 * </p><p>
	 * The caller must remember to close the input stream.
	 * </p>
	 */
	public InputStream loadInputStream(String path) throws Exception
	{
		File childFile = getChildFile(path);
		return new FileInputStream(childFile);
	}

	/**
	 * Loads the content of the file given by name into this instance.
	 */
	public void load(String fileName) throws IOException
	{
		InputStream in = new FileInputStream(fileName);

		// Assigned before load(in) so getCoordinates and includes refer to this file. The ".dat"
		// check is case-sensitive.
		currentFileName = fileName;
		// check if it ends in '.dat' then it is encrypted
		if ( fileName.endsWith(".dat") )
		{
			in = new XorInputStream(in);
		}
		try
		{
			load(in);
		}
		finally
		{
			in.close();
		}
	}
	
	public String getFileName()
	{
		return currentFileName;
	}

}
