/*
 * Parses a multipart servlet request in the constructor. Plain fields go into one table; uploaded
 * files are written to a save directory and described in another. parseRequest checks the content
 * type, declared length and boundary, then calls processPart until input ends. Each part's headers
 * go through parseDisposition and parseFileContentType, and its body goes to readValue for fields
 * or saveFile for files. All reading uses a BoundedLineReader given the boundary and content
 * length, and the accessors afterward return null for absent names.
 */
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

public class FileUploadHandler {
    /**
     * 52428800 bytes is 50 × 1024 × 1024; the three-argument constructor is passed this same
     * literal by the two-argument one.
     */
    private static final int MAX_UPLOAD_SIZE = 52428800;
    private ServletRequest request;
    private File saveDir;
    /**
     * Compared only against the request's declared content length.
     */
    private int maxSize;
    /**
     * Field name to text value.
     */
    private Hashtable parameters;
    /**
     * Field name to UploadedFile; entries with null fields stand for parts whose file was not
     * saved.
     */
    private Hashtable files;
    private static String[] strings = {decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")),
            decodeString(prepareKey("")),
            decodeString(prepareKey("")),
            decodeString(prepareKey("")),
            decodeString(prepareKey("")), decodeString(prepareKey("")),
            decodeString(prepareKey("")),
            decodeString(prepareKey(""))};

    public FileUploadHandler(ServletRequest request, String saveDirectory) throws Exception {
        this(request, saveDirectory, 52428800);
    }

    /**
     * Checks run in order: null request, null directory, non-positive limit, then whether the
     * directory exists and is writable. Parsing happens here, so a constructed handler has already
     * consumed the whole body and written every file.
     */
    public FileUploadHandler(ServletRequest request, String saveDirectory, int maxSize) throws Exception {
        this.parameters = new Hashtable();
        this.files = new Hashtable();
        if (request == null) {
            throw new IllegalArgumentException(strings[21]);
        } else if (saveDirectory == null) {
            throw new IllegalArgumentException(strings[17]);
        } else if (maxSize <= 0) {
            throw new IllegalArgumentException(strings[18]);
        } else {
            this.request = request;
            this.saveDir = new File(saveDirectory);
            this.maxSize = maxSize;
            if (!this.saveDir.isDirectory()) {
                throw new IllegalArgumentException(strings[20] + saveDirectory);
            } else if (!this.saveDir.canWrite()) {
                throw new IllegalArgumentException(strings[19] + saveDirectory);
            } else {
                this.parseRequest();
            }
        }
    }

    public Enumeration getParameterNames() {
        return this.parameters.keys();
    }

    public Enumeration getFileNames() {
        return this.files.keys();
    }

    /**
     * An absent name makes the cast or equals throw, which the catch turns into null; an empty
     * value is also reported as null.
     */
    public String getParameter(String name) {
        try {
            String value = (String)this.parameters.get(name);
            return value.equals("") ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An absent name, or an entry built with null fields, yields null here and in the two getters
     * below.
     */
    public String getFileName(String name) {
        try {
            return ((UploadedFile)this.files.get(name)).getFileName();
        } catch (Exception e) {
            return null;
        }
    }

    public String getFileContentType(String name) {
        try {
            return ((UploadedFile)this.files.get(name)).getContentType();
        } catch (Exception e) {
            return null;
        }
    }

    public File getFile(String name) {
        try {
            return ((UploadedFile)this.files.get(name)).getFile();
        } catch (Exception e) {
            return null;
        }
    }

    protected void parseRequest() throws Exception {
        boolean singleIteration = PropertySource.singleIteration;
        String contentType = this.request.getContentType();
        // The content type is lowercased before the prefix test, so its case does not matter; a
        // missing or other type throws.
        if (contentType != null && contentType.toLowerCase().startsWith(strings[29])) {
            int contentLength = this.request.getContentLength();
            // Only the header value is compared here; the reader is then bounded by that same
            // length.
            if (contentLength > this.maxSize) {
                throw new IOException(strings[32] + contentLength + strings[34] + this.maxSize);
            } else {
                String boundary = this.extractBoundary(contentType);
                if (boundary == null) {
                    throw new IOException(strings[35]);
                } else {
                    System.out.println(strings[33] + boundary);
                    BoundedLineReader reader = new BoundedLineReader(this.request.getInputStream(), boundary, contentLength);
                    // The first line read must start with the full boundary string or parsing
                    // fails.
                    String firstLine = reader.readAll();
                    if (firstLine == null) {
                        throw new IOException(strings[31]);
                    } else if (!firstLine.startsWith(boundary)) {
                        throw new IOException(strings[30]);
                    } else {
                        boolean done = false;

                        // processPart returns true only when input runs out before a part's
                        // headers, so the loop ends at the end of the body.
                        while(!done) {
                            done = this.processPart(reader, boundary);
                            if (singleIteration) {
                                break;
                            }
                        }

                    }
                }
            }
        } else {
            throw new IOException(strings[28]);
        }
    }

    /**
     * Returns true when the reader is exhausted at the disposition or content-type line, and false
     * after a part is stored, so the caller asks for another part.
     */
    protected boolean processPart(BoundedLineReader reader, String boundary) throws Exception {
        boolean singleIteration = PropertySource.singleIteration;
        String dispositionLine = reader.readAll();
        if (dispositionLine == null) {
            return true;
        } else {
            System.out.println(strings[8] + dispositionLine);
            String[] disposition = this.parseDisposition(dispositionLine);
            String dispositionType = disposition[0];
            String name = disposition[1];
            String fileName = disposition[2];
            System.out.println(strings[9] + dispositionType);
            System.out.println(strings[3] + name);
            System.out.println(strings[4] + fileName);
            String contentTypeLine = reader.readAll();
            if (contentTypeLine == null) {
                return true;
            } else {
                // A content-type header must be followed by an empty line. If the line was empty
                // instead, it served as the separator and the default type strings[6] is used.
                String contentType = this.parseFileContentType(contentTypeLine);
                if (contentType != null) {
                    String blankLine = reader.readAll();
                    if (blankLine == null || blankLine.length() > 0) {
                        throw new IOException(strings[7] + blankLine);
                    }
                } else {
                    contentType = strings[6];
                }

                // No filename attribute means a plain field, whose body is read as text up to the
                // boundary.
                if (fileName == null) {
                    String value = this.readValue(reader, boundary);
                    this.parameters.put(name, value);
                    if (!singleIteration) {
                        return false;
                    }
                }

                boolean saved = this.saveFile(reader, boundary, fileName);
                // strings[5] is the name parseDisposition substitutes when stripping path
                // separators leaves nothing. In that case, or when saveFile wrote nothing, the
                // entry is recorded with null fields.
                if (fileName.equals(strings[5]) || !saved) {
                    this.files.put(name, new UploadedFile(null, null, null));
                    if (!singleIteration) {
                        return false;
                    }
                }
                this.files.put(name, new UploadedFile(this.saveDir.toString(), fileName, contentType));
                return false;
            }
        }
    }

    /**
     * Appends each line plus strings[16] until a line starting with the boundary or end of input.
     * The last two characters are then cut, and nothing collected returns null.
     */
    protected String readValue(BoundedLineReader reader, String boundary) throws IOException {
        boolean singleIteration = PropertySource.singleIteration;
        StringBuffer value = new StringBuffer();
        String line;

        while((line = reader.readAll()) != null && !line.startsWith(boundary)) {
            value.append(line + strings[16]);
            if (singleIteration) {
                break;
            }
        }

        if (value.length() == 0) {
            return null;
        } else {
            value.setLength(value.length() - 2);
            return value.toString();
        }
    }

    /**
     * A null or empty name sends the body to a NullOutputStream so it is still consumed, and
     * returns false. Otherwise, the file is saveDir, separator and the name, written through an
     * 8192-byte buffer.
     */
    protected boolean saveFile(BoundedLineReader reader, String boundary, String fileName) throws Exception {
        boolean singleIteration = PropertySource.singleIteration;
        OutputStream out;
        OutputStream rawOut;
        boolean saved;
        openStream: {
            if (fileName == null || fileName.length() == 0) {
                rawOut = out = new NullOutputStream();
                saved = false;
                if (!singleIteration) {
                    break openStream;
                }
            }
            File file = new File(this.saveDir + File.separator + fileName);
            System.out.println(strings[24] + file.toString());
            System.out.println(strings[27] + new Date());
            rawOut = new FileOutputStream(file);
            out = new BufferedOutputStream(rawOut, 8192);
            saved = true;
        }

        byte[] buffer = new byte[8192];
        // A trailing CRLF is held back until it is known not to precede the boundary.
        boolean pendingNewline = false;
        int read;
        // Reading stops at end of input or at a chunk that starts with two '-' bytes (45) and,
        // decoded with charset strings[25], begins with the boundary. Chunks of two bytes or fewer
        // never end the loop.
        while((read = reader.readBounded(buffer, 0, buffer.length)) != -1
                && (read <= 2 || buffer[0] != 45 || buffer[1] != 45 || !new String(buffer, 0, read, strings[25]).startsWith(boundary))) {
            if (pendingNewline) {
                out.write(13);
                out.write(10);
                pendingNewline = false;
            }

            // Example: a 6-byte chunk "data\r\n" writes 4 bytes and holds back the CRLF. If the
            // boundary comes next, the CRLF is dropped as part of the delimiter; otherwise it is
            // written before the next chunk.
            if (read >= 2 && buffer[read - 2] == 13 && buffer[read - 1] == 10) {
                out.write(buffer, 0, read - 2);
                pendingNewline = true;
                if (!singleIteration) {
                    continue;
                }
            }
            out.write(buffer, 0, read);
            if (singleIteration) {
                break;
            }
        }

        // The buffered stream is flushed and closed before rawOut, so buffered bytes reach the
        // file.
        out.flush();
        out.close();
        rawOut.close();
        System.out.println(strings[26] + new Date());

        return saved;
    }

    /**
     * Returns null when the marker strings[23] is absent; otherwise strings[22] is prefixed to the
     * text that follows the marker.
     */
    private String extractBoundary(String contentType) {
        int index = contentType.indexOf(strings[23]);
        if (index == -1) {
            return null;
        } else {
            String boundary = contentType.substring(index + 9);
            return strings[22] + boundary;
        }
    }

    /**
     * Returns {type, name, fileName}, and fileName stays null without a filename attribute.
     * Searches run on a lowercased copy so keywords match in any case, while name and fileName are
     * cut from the original line to keep their case. The type must equal strings[12] or parsing
     * fails.
     */
    private String[] parseDisposition(String line) throws IOException {
        String[] result = new String[3];
        String lower = line.toLowerCase();
        int typeStart = lower.indexOf(strings[10]);
        int typeEnd = lower.indexOf("");
        if (typeStart != -1 && typeEnd != -1) {
            String dispositionType = lower.substring(typeStart + 21, typeEnd);
            if (!dispositionType.equals(strings[12])) {
                throw new IOException(strings[13] + dispositionType);
            } else {
                int nameStart = lower.indexOf(strings[14], typeEnd);
                int nameEnd = lower.indexOf("", nameStart + 7);
                if (nameStart != -1 && nameEnd != -1) {
                    String name = line.substring(nameStart + 6, nameEnd);
                    String fileName = null;
                    int fileNameStart = lower.indexOf(strings[11], nameEnd + 2);
                    int fileNameEnd = lower.indexOf("", fileNameStart + 10);
                    if (fileNameStart != -1 && fileNameEnd != -1) {
                        fileName = line.substring(fileNameStart + 10, fileNameEnd);
                        if (fileName.length() > 0) {
                            // Keeps only the text after the last '/' (47) or '\' (92);
                            // "C:\dir\a.txt" becomes "a.txt".
                            int separator = Math.max(fileName.lastIndexOf(47), fileName.lastIndexOf(92));
                            if (separator > -1) {
                                fileName = fileName.substring(separator + 1);
                            }

                            if (fileName.equals("")) {
                                fileName = strings[5];
                            }
                        }
                    }

                    result[0] = dispositionType;
                    result[1] = name;
                    result[2] = fileName;
                    return result;
                } else {
                    throw new IOException(strings[15] + line);
                }
            }
        } else {
            throw new IOException(strings[15] + line);
        }
    }

    /**
     * A line starting with strings[0] yields the lowercased text after its first space, and a
     * missing space throws. An empty line yields null, and any other line throws.
     */
    private String parseFileContentType(String line) throws IOException {
        String contentType = null;
        String lower = line.toLowerCase();
        if (lower.startsWith(strings[0])) {
            int space = lower.indexOf(" ");
            if (space == -1) {
                throw new IOException(strings[1] + line);
            }

            contentType = lower.substring(space + 1);
        } else if (lower.length() != 0) {
            throw new IOException(strings[2] + line);
        }

        return contentType;
    }

    private static char[] prepareKey(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 30);
        }

        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }

        return (new String(chars)).intern();
    }
}
