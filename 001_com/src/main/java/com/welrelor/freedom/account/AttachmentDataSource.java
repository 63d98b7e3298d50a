/*
 * Exposes one stored resource, identified by an account and a key, as a read-only javax.activation
 * DataSource named by fileName. The resource store is taken from the server context once, at
 * construction. Each getInputStream call then opens a fresh stream from that store.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.WrappedIoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class AttachmentDataSource implements DataSource{

    private String itemKey;
    private ResourceStore store;
    private UserAccount folder;
    private String fileName;

    public String getName()
    {
        return fileName;
    }

    public String getContentType()
    {
        return "application/octet-stream";
    }

    public OutputStream getOutputStream()
    throws IOException
    {
        throw new IOException("Cannot write");
    }

    public InputStream getInputStream()
    throws IOException
    {
        try
        {
            return store.openInputStream(folder, itemKey);
        }
        catch(Exception e)
        {
            // DataSource lets getInputStream throw only IOException, so any other failure is
            // wrapped in WrappedIoException, while an IOException passes through unchanged.
            if(!(e instanceof IOException)){
                throw new WrappedIoException(e);
            }else
                throw (IOException)e;
        }
    }
    public AttachmentDataSource(ServerContext ctx,UserAccount folder,String key,String fileName){
        this.folder=folder;
        itemKey=key;
        this.fileName=fileName;
        store=ctx.getResourceStore();
    }


}
