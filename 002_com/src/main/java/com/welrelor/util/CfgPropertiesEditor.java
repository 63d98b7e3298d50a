package com.welrelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * An editor for the files handled by <code>CfgProperties</code> class. The methods of this
 * class allow editing of file property values. All other file content will be retained in
 * the final file output.
 */
public class CfgPropertiesEditor
{
	File baseFile;
	
	public CfgPropertiesEditor(File startFile)
	{
		baseFile = startFile;
	}
	
	/**
	 * Separates name and value from a line.
	 */
	private String[] getNameAndValue(String s) throws Exception
	{
		// Only a '#' as the first non-blank character marks a comment, which gives an empty name
		// and value. A later '#' stays in the value. The name is the first run of non-whitespace
		// and must be followed by whitespace, so a line holding only "key" throws.
		String[] result = new String[2];
		StringBuffer nameBuf = new StringBuffer();
		final int len = s.length();
		boolean first = true;
		for ( int i = 0; i<len; i++ )
		{
			char c = s.charAt(i);
			if ( first && c == '#' )
			{
				result[1] = "";
				result[0] = "";
				return result;
			}
			else if ( Character.isWhitespace(c) )
			{
				if ( !first )
				{
					result[0] = nameBuf.toString();
					break;
				}
			}
			else
			{
				nameBuf.append(c);
				first = false;
			}
		}
		if ( result[0] == null ) 
			throw new Exception("Whitespace not found in '" + s + "'");
		// The value starts right after the name in s, past any leading whitespace. For example,
		// key   "a b" gives the value "a b" with its quotes kept.
		String rest = s.substring(s.indexOf(result[0]) + result[0].length()).trim();
		result[1] = rest;
		
		return result;
	}
	
	/**
	 * Sets the value of a property in the base file.
	 * @param propertyName The name of the property.
	 * @param propertyValue The list of values for the property.
	 */
	public void setProperty(String propertyName, String[] propertyValue) throws Exception
	{
		setProperty(baseFile, propertyName, propertyValue);
	}
	
	/**
	 * Sets the value of a property in a given file.
	 * @param file The file for the property.
	 * @param propertyName The name of the property.
	 * @param propertyValue The list of values for the property.
	 */
	public void setProperty(File file, String propertyName, String[] propertyValue) throws Exception
	{
		String firstProp, includeName, restProp;
		// Only the first segment can name an include. "Mail.Host.Port" looks for "%INCLUDE%Mail"
		// and hands "Host.Port" to the included file.
		int firstDot = propertyName.indexOf('.');
		if ( firstDot == -1 )
		{
			firstProp = propertyName;
			includeName = null;
			restProp = null;
		}
		else
		{
			firstProp = propertyName.substring(0,firstDot);
			includeName = "%INCLUDE%" + firstProp;
			restProp = propertyName.substring(firstDot+1);
		}

		StringWriter bufout = new StringWriter();
		FileReader fin = new FileReader(file);
		StreamTransfer.getThreadLocal().transfer(fin, bufout);
		fin.close();
		
		String original = bufout.toString();

		StringReader bufin = new StringReader(original);
		BufferedReader rin = new BufferedReader(bufin);
		
		StringWriter output = new StringWriter();
		
		for ( ;; )
		{
			String s = "";
			try
			{
				for ( ;; )
				{
					s = rin.readLine();
					// End of input is signalled by this IOException, which the catch below turns
					// into appending the new values.
					if ( s==null ) throw new IOException();
					if ( s.trim().length() != 0 ) break;
					// Blank lines are kept as bare line separators.
					output.write(System.getProperty("line.separator"));
				}
			}
			catch ( IOException ex )
			{
				// all lines loaded
				// append the new name/values
				for ( int i=0; i<propertyValue.length; i++)
				{
					boolean useQuotes = hasWhiteSpaces(propertyValue[i]);
					
					// Values are numbered from 1 and quoted when they contain whitespace, so
					// {"a","b c"} gives Foo.1 a and Foo.2 "b c". An empty array only removes the
					// old lines.
					output.write(propertyName + "." + (i+1) + "\t\t");
					if ( useQuotes ) output.write('"');
					output.write(propertyValue[i]);
					if ( useQuotes ) output.write('"');
					output.write(System.getProperty("line.separator"));
				}
				break;
			}
			// s is not null
			
			// comment lines give an empty name
			String[] result = getNameAndValue(s);
			String name = result[0];
			String value = result[1];

			// go down the include path
			if ( includeName!=null && name.equals(includeName) )
			{
				// The edit moves to the included file, resolved against this file's folder. This
				// file is not rewritten, and the lines buffered so far are discarded.
				// parse the new file
				File newFile = new File(file.getParentFile(), value);
				// call the file with the shorter name
				setProperty(newFile, restProp, propertyValue);
				// terminate this file
				return;
			}
			
			// drop the old values of the property
			if ( !(name.startsWith(propertyName + ".") || name.equals(propertyName)) )
			{
				// Removal covers "Foo" and the names under "Foo.", so "Foo.1" goes and "FooBar"
				// stays. Comment lines have empty names and stay.
				output.write(s);
				output.write(System.getProperty("line.separator"));
			}
		}
		
		output.close();
		rin.close();
		
		// The file is overwritten only here, after the whole content was built in memory.
		FileWriter fileOut = new FileWriter(file); 
		String finalOutput = output.toString();
		fileOut.write(finalOutput);
		fileOut.close();
	}
	
	private boolean hasWhiteSpaces(String s)
	{
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt(i); 
			if ( Character.isWhitespace(c) ) return true;
		}
		return false;
	}
	
	/**
	 * Sets the value of a property in the base file.
	 * @param propertyName The name of the property.
	 * @param propertyValue The value for the property.
	 */
	public void setProperty(String propertyName, String propertyValue) throws Exception
	{
		setProperty(baseFile, propertyName, propertyValue);
	}
	
	/**
	 * Sets the value of a property in a given file.
	 * @param file The file for the property.
	 * @param propertyName The name of the property.
	 * @param propertyValue The value for the property.
	 */
	private void setProperty(File file, String propertyName, String propertyValue) throws Exception
	{
		String firstProp, includeName, restProp;
		int firstDot = propertyName.indexOf('.');
		if ( firstDot == -1 )
		{
			firstProp = propertyName;
			includeName = null;
			restProp = null;
		}
		else
		{
			firstProp = propertyName.substring(0,firstDot);
			includeName = "%INCLUDE%" + firstProp;
			restProp = propertyName.substring(firstDot+1);
		}

		StringWriter bufout = new StringWriter();
		FileReader fin = new FileReader(file);
		StreamTransfer.getThreadLocal().transfer(fin, bufout);
		fin.close();
		
		StringReader bufin = new StringReader(bufout.toString());
		BufferedReader rin = new BufferedReader(bufin);
		
		StringWriter pre = new StringWriter();
		
		try
		{
			for ( ;; )
			{
				String s = rin.readLine();
				if ( s == null )
				{
					// no old value found, so append the new name/value
					// No line matched, so the new line goes at the end, always quoted.
					FileWriter fos = new FileWriter(file);
					StringReader prein = new StringReader(pre.toString());
					StreamTransfer.getThreadLocal().transfer(prein,fos);
					String line = propertyName + "\t\t\"" + propertyValue + '"' + System.getProperty("line.separator");
					fos.write(line);
					fos.close();
					break;
				}
				// Lines before a match are written back trimmed and lose their indentation.
				s = s.trim();
				if ( s.length() == 0 )
				{
					pre.write(System.getProperty("line.separator"));
					continue;
				}
	
				// s not null
				
				// comment lines give an empty name
				String[] result = getNameAndValue(s);
				String name = result[0];
				String value = result[1];
	
				// go down the include path
				if ( includeName!=null && name.equals(includeName) )
				{
					// The included file gets the edit, and this file is left unchanged.
					// parse the new file
					File newFile = new File(file.getParentFile(), value);
					// call the file with the shorter name
					setProperty(newFile, restProp, propertyValue);
					// terminate this file
					break;
				}
				
				// Exact match only. The first occurrence is replaced, and the rest of the reader
				// follows as read, untrimmed.
				if ( name.equals(propertyName) )
				{
					FileWriter fos = new FileWriter(file);
					StringReader prein = new StringReader(pre.toString());
					StreamTransfer.getThreadLocal().transfer(prein,fos);
					String line = (name + "\t\t\"" + propertyValue + '"' + System.getProperty("line.separator"));
					fos.write(line);
					StreamTransfer.getThreadLocal().transfer(rin,fos);
					fos.close();
					break;
				}
				pre.write(s);
				pre.write(System.getProperty("line.separator"));
			}
		}
		finally
		{
			rin.close();
		}
	}
	
	/**
	 * Removes all properties from the base file that start with the given <em>propertySpace</em>
	 * specification.
	 */
	public void removePropertySpace(String spaceName) throws Exception
	{
		removePropertySpace(baseFile, spaceName);
	}
	
	/**
	 * Removes all properties from the given file that start with the given <em>propertySpace</em>
	 * specification.
	 * @param file Base file.
	 * @param propertySpace The name of the property.
	 */
	private void removePropertySpace(File file, String propertySpace) throws Exception
	{
		String firstProp, includeName, restProp;
		int firstDot = propertySpace.indexOf('.');
		if ( firstDot == -1 )
		{
			firstProp = propertySpace;
			includeName = null;
			restProp = null;
		}
		else
		{
			firstProp = propertySpace.substring(0,firstDot);
			includeName = "%INCLUDE%" + firstProp;
			restProp = propertySpace.substring(firstDot+1);
		}

		StringWriter bufout = new StringWriter();
		FileReader fin = new FileReader(file);
		StreamTransfer.getThreadLocal().transfer(fin, bufout);
		fin.close();
		
		StringReader bufin = new StringReader(bufout.toString());
		BufferedReader rin = new BufferedReader(bufin);
		
		StringWriter finalText = new StringWriter();
		
		boolean modified = false;
		
		try
		{
			for ( ;; )
			{
				String s = rin.readLine();
				if ( s == null )
				{
					// The file is rewritten only when a line was removed.
					if ( modified )
					{
						FileWriter fos = new FileWriter(file);
						StringReader prein = new StringReader(finalText.toString());
						StreamTransfer.getThreadLocal().transfer(prein,fos);
						fos.close();
					}
					break;
				}
				s = s.trim();
				if ( s.length() == 0 )
				{
					finalText.write(System.getProperty("line.separator"));
					continue;
				}
	
				// s not null
				
				// comment lines give an empty name
				String[] result = getNameAndValue(s);
				String name = result[0];
				String value = result[1];
	
				// go down the include path
				if ( includeName!=null && name.equals(includeName) )
				{
					// parse the new file
					File newFile = new File(file.getParentFile(), value);
					// call the file with the shorter name
					removePropertySpace(newFile, restProp);
					// terminate this file
					break;
				}
				
				// find any properties starting with propertySpace
				if ( name.startsWith(propertySpace+'.') || name.equals(propertySpace) )
				{
					// Drops the space itself and the names under it. Space "Mail" removes "Mail"
					// and "Mail.Host" but keeps "MailX".
					modified = true;
					continue;
				}
				else
				{
					finalText.write(s);
					finalText.write(System.getProperty("line.separator"));
				}				
			}
		}
		finally
		{
			rin.close();
		}
	}
	
	public static void main(String[] args)
	{
		try
		{
			CfgPropertiesEditor cp = new CfgPropertiesEditor(new File("/appdata-dev/mysql1/cfg/Main.cfg"));
			cp.removePropertySpace("Mail.EmbeddedServer.SMTPIPBlackList");
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
