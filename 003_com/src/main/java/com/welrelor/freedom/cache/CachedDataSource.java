package com.welrelor.freedom.cache;

import com.welrelor.util.WrappedIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Data source (for activation components) reading from a file store
 * 
 * 
 */
public class CachedDataSource implements DataSource {

    private String fileName = null;

    private String partName = null;

    private com.welrelor.freedom.accounts.UserAccount account = null;

    private com.welrelor.freedom.api.FileStore store = null;

    private static String unsupportedMessage;
    static {
        unsupportedMessage=decode(toChars(""));
    }

    /**
     * Create data source
     * @param context container within which operation occurs
     * @param currentUser identity associated with operation
     * @param resourcePartName identify resource required
     * @param fileName file name reported by getName, from which the content type is derived
     */
    public CachedDataSource(com.welrelor.freedom.api.ServerContext context,
            com.welrelor.freedom.accounts.UserAccount currentUser,
            String resourcePartName,
            String fileName) {
        account = currentUser;
        partName = resourcePartName;
        this.fileName = fileName;
        store = context.getFileStore();
    }

    /**
     * Not supported
     * @throws IOException when this method is called
     */
    public OutputStream getOutputStream() throws IOException {
        throw new IOException(unsupportedMessage);
    }

    public InputStream getInputStream() throws IOException {
        try {
            return store.openInputStream(account, partName);
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw new WrappedIOException(e);
            } else {
                throw (IOException) e;
            }
        }
    }

    /**
     * Get content type
     * @return MIME type
     */
    public String getContentType() {
        com.welrelor.freedom.api.ServerContext realState=com.welrelor.freedom.context2.RuntimeState.getService();
        return realState.getServletContext().getMimeType(fileName);
    }

    public String getName() {
        return fileName;
    }

    private static char[] toChars(String s) {
        char[] ac=s.toCharArray();
        char[] ac1=ac;
        if (ac1.length<2)ac1[0]=(char)(ac1[0]^63);
        return ac1;
    }
    private static String decode(char[] ac){
        char[] ac1=ac;
        int i = 0;
        for (int j = ac1.length; j>i; i++) {
            char ac2[]=ac1;
            int k = i;
            char c=ac1[i];
            int l;
            switch(i%5){
                case 0:
                    l=46;
                    break;
                case 1:
                    l=94;
                    break;
                case 2:
                    l=31;
                    break;
                case 3:
                    l=127;
                    break;
                default:
                    l=63;
            }
            ac2[k]=(char)(c^l);
        }
        return new String(ac1).intern();
    }
}
