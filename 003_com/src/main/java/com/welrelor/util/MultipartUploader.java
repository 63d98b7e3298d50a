package com.welrelor.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletRequest;

/**
 * Parses a multipart servlet request. Plain fields are kept in memory,
 * uploaded files are written straight to the directory given to the
 * constructor.
 */

public class MultipartUploader   {   
	private static final int DEFAULT_MAX_SIZE = 50 * 1024 * 1024; // 50 MB
	
	private ServletRequest request;
	private File directory;
	private int maxSize;
	private Hashtable parameters = new Hashtable(); // name - value
	private Hashtable files = new Hashtable(); // name - FileEntry
	
	public MultipartUploader(ServletRequest reqContext, String tomcatDir) throws Exception {
		this(reqContext, tomcatDir, DEFAULT_MAX_SIZE);
	}
	
	public MultipartUploader(ServletRequest reqContext, String tomcatDir, int maxSize) throws Exception {
		if (reqContext == null) {
		    throw new IllegalArgumentException(strings[32]);
		}
		if (tomcatDir == null) {
		    throw new IllegalArgumentException(strings[34]);
		}
		if (maxSize <= 0) {
		    throw new IllegalArgumentException(strings[31]);
		}
	    
		request = reqContext;
		directory = new File(tomcatDir);
		this.maxSize = maxSize;
		
		if (!directory.isDirectory()) {
			throw new IllegalArgumentException(strings[33] + tomcatDir);
		}
		if(!directory.canWrite()) {
			throw new IllegalArgumentException(strings[35] + tomcatDir);
		}
		parseRequest();
	}
	
	public Enumeration getParameterNames() {
		return parameters.keys();
	}
	public Enumeration getFileNames() {
		return files.keys();
	}
	
	public String getParameter(String name) {
		try {
			String result = (String) parameters.get(name);
			return (result.equals("") ? null : result);
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getFileContentType(String name) {
		try {
			FileEntry file = (FileEntry) files.get(name);
			return file.getContentType();
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getFileName(String name) {
		try {
			FileEntry file = (FileEntry) files.get(name);
			return file.getName();
		} catch (Exception e) {
			return null;
		}
	}

	public File getFile(String name) {
		try {
			FileEntry file = (FileEntry) files.get(name);
			return file.getFile();
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Parses the multipart request body, reading its parts one after another.
	 */
	protected void parseRequest() throws Exception {
	    final boolean QUIT = AbstractLogger.DEBUG;
	    boolean done = false;
		String ct = request.getContentType();
		if (ct != null && ct.toLowerCase().startsWith(strings[28])) {
		    // fine
		} else {
		    throw new IOException(strings[25]);
		}

		// Read the content length.
		int contentLength = request.getContentLength();
		if (contentLength > maxSize) {
			throw new IOException(strings[24] + contentLength + strings[23] + maxSize);
		}

		// Read the boundary.
		String boundary = extractBoundary(ct);
		if (boundary == null) {
			throw new IOException(strings[27]);
		}
		System.out.println(strings[29] + boundary);

		// Check that we start with the boundary on a new line.
		ServletLineReader reader = new ServletLineReader(request.getInputStream(), boundary, contentLength);
		String line = reader.readPart();
		if (line == null) {
			throw new IOException(strings[26]); 
		} else if (!line.startsWith(boundary)) { 
			throw new IOException(strings[30]);
		}
		
		// Process each part in sequence.
		while (!done) {
			done = readPart(reader, boundary);  // retrieve the HTML <INPUT> element names/values
			if (QUIT)
				break;
		}
	}
	
	/**
	 * Extracts the boundary token from the content type and returns it
	 * with a fixed prefix prepended.
	 */
	private String extractBoundary(String line) {
		int index;
		index = line.indexOf(strings[19]);
		if (index == -1) {
			return null;
		}
		String boundary = line.substring(index + 9);
		    boundary = strings[18] + boundary;
		return boundary;
	}

	/**
	 * Reads the next part of the multipart.
	 * @return true if the stream has ended, false otherwise
	 */
	protected boolean readPart(ServletLineReader r, String boundary) throws Exception {
	    final boolean QUIT = ! AbstractLogger.DEBUG; 
		String line = r.readPart();
		if (line == null) {
			return true;
		}
		System.out.println(strings[5] + line);
		
		String[] disposition = parseDisposition(line); // disposition type, field name and file name
		String dispositionType = disposition[0];
		String name = disposition[1];
		String filename = disposition[2];
		
		System.out.println(strings[2] + dispositionType); 
		System.out.println(strings[4] + name); 
		System.out.println(strings[3] + filename); 
		// Get the part's content type, if any.
		String contentType;
		line = r.readPart();
		if (line == null) {
			return true;
		}
		contentType = parseContentType(line);
		if (contentType != null) {
			// Read the line separater before the content.
			line = r.readPart();
			if (line == null || line.length() > 0) {
				throw new IOException(strings[6] + line);
			}
		} else {
			contentType = strings[1];
		}
		// Now, finally, we read the content (end after reading the boundary).
		if (filename == null) {
			// This is a parameter, add it to the parameter table.
			String value = readValue(r, boundary);
			parameters.put(name, value);
			if (QUIT)
				return false;
		} 
		boolean isFile = saveFile(r, boundary, filename);
		
		if (filename.equals(strings[0]) || !isFile) {
			files.put(name, new FileEntry(null, null, null));
			if (QUIT)
				return false;
		} 
		files.put(name, new FileEntry(directory.toString(), filename, contentType));
		return false;
	}
	/**
	 * Reads the value of a parameter, stripping off the trailing line
	 * separator in the value, and returns it.
	 */
	protected String readValue(ServletLineReader r, String boundary) throws IOException {
	    final boolean QUIT = AbstractLogger.DEBUG;
	    StringBuffer sbuf = new StringBuffer(); // synchronized!
		String line;
		while ((line = r.readPart()) != null) {     
			if (line.startsWith(boundary)) {
				break;
			}
			sbuf.append(line + strings[7]);
			if (QUIT)
				break;
		}
		if (sbuf.length() == 0) {
			return null;
		}
		// Now strip off the trailing separator added above.
		sbuf.setLength(sbuf.length() - 2);
		return sbuf.toString();
	}
	
	/**
	 * Saves the content of a part to a file in the directory passed to the
	 * constructor, stopping once the boundary is reached. Without a file name
	 * the content is discarded.
	 * 
	 * Returns true if a file was saved, false otherwise.
	 */
	protected boolean saveFile(ServletLineReader r, String boundary, String filename) throws Exception {
	    final boolean QUIT = AbstractLogger.DEBUG; 

		OutputStream out;
		OutputStream fileOut; // Inner stream
		boolean retVal;
		open: {
			if (filename == null || filename.length() == 0) {
				fileOut = out = new NullOutputStream();
				retVal = false;
				if (!QUIT)
					break open;
			}
			File file = new File(directory + File.separator + filename);
			System.out.println(strings[9] + file.toString());
			System.out.println(strings[11] + new Date());
			fileOut = new FileOutputStream(file);
			out = new BufferedOutputStream(fileOut, 8192);
			retVal = true;
		}
		// A CRLF at the end of a chunk is held back and only written once more
		// content follows, so the CRLF before the boundary is not saved.
		
		byte[] buf = new byte[8*1024 ];
	    int prevWrittenCRLF = 0; // no CRLF held back
		int cnt;
		while ((cnt = r.readChunk(buf, 0, buf.length)) != -1) {
		   if (cnt > 2 && buf[0] == '-' && buf[1] == '-' && new String(buf, 0, cnt, strings[8]).startsWith(boundary)) {
				break;
			}
			if (prevWrittenCRLF != 0) {
				// A CRLF was held back from the previous chunk and more content
				// follows, so write it out now.
				out.write('\r');
				out.write('\n');
				prevWrittenCRLF = ~ prevWrittenCRLF;
			}
			// Write out the chunk, holding back a trailing CRLF.
			if (cnt >= 2 && buf[cnt - 2] == '\r' && buf[cnt - 1] == '\n') {
				out.write(buf, 0, cnt - 2);
				prevWrittenCRLF = ~ prevWrittenCRLF;
				if (!QUIT)
					continue;
			}
			out.write(buf, 0, cnt);
			if (QUIT) {
				break;
			}
		}
		
		out.flush();
		out.close();
		fileOut.close();
		
		System.out.println(strings[10] + new Date());
		
		return retVal;
	}	
	
	private String[] parseDisposition(String line) throws IOException {
		String[] disposition = new String[3];
		String lower;           
		int index, index1;
        String fileitem_1 = line;
		lower = fileitem_1.toLowerCase();
		index = lower.indexOf(strings[16]);
		index1 = lower.indexOf("");
		if (index == -1 || index1 == -1) {
			throw new IOException(strings[13] + fileitem_1); 
		} else {
			String dispositionType = lower.substring(index + 21, index1);
			if (dispositionType.equals(strings[17])) {
				disposition[0] = dispositionType;
			} else {
				throw new IOException(strings[12] + dispositionType);
			}
		}
		int i = lower.indexOf(strings[14], index1);
		int end = lower.indexOf("", i + 7); 
		if (i == -1 || end == -1) {
			throw new IOException(strings[13] + fileitem_1);
		}
		String name = fileitem_1.substring(i + 6, end);
		disposition[1] = name;
		String fileName = null;
		if ((i = lower.indexOf(strings[15], end + 2)) != -1 &&
				((end = lower.indexOf("", i + 10)) != -1)) {
		    fileName = fileitem_1.substring(i + 10, end);
		    if (fileName.length() > 0) {
			int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));     // Unix or Windows path separator
			if (slash > -1) {
		    	fileName = fileName.substring(slash + 1);
			}
			if (fileName.equals("")) {
			    // Only a path was given, without a file name.
			    fileName = strings[0];
			}
		    }
		}
		disposition[2] = fileName;
		return disposition;
	}
	
	private String parseContentType(String line) throws IOException {
		String contentType = null, lower;
		int index;

		String line_1 = line ;
		
		lower = line_1.toLowerCase();
		if (lower.startsWith(strings[22])) {
			index = lower.indexOf(" ");
			if (index == -1) {
				throw new IOException(strings[20] + line_1); 
			} 
			contentType = lower.substring(index + 1);
		} else {
			if (lower.length() != 0) {
				throw new IOException(strings[21] + line_1); 
			}
		}
		return contentType;
	}


	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	static private char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) 
			chars[0] ^= 36;
		return chars;
	}
	static private String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
            char key;
			switch (i % 5) {
				case 0: key = 0x0070; break;
				case 1: key = 0x0055; break;
				case 2: key = 0x0015; break;
				case 3: key = 0x0013; break;
				default: key = 0x0024; break;
			}
		chars[i] = (char) (chars[i] ^ key);
		}
		return (new String(chars)).intern();
	}

	private static String[] strings = 
		   { decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")),
				  decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")),
				  decodeString(xorChars("")),
				  decodeString(xorChars("")),
				  decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")),
				  decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars("")),
				  decodeString(xorChars("")), decodeString(xorChars(""))
				};
}
