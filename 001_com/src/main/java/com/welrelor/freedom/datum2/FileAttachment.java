/*
 * Represents a mail attachment kept as a file in the resource store, under an internal path built
 * from the message folder, the record id and the file name. When built from a LocalAttachment, the
 * object remembers where the file first lies. writeContent later moves or copies the file into the
 * internal path, while getAttachment and fetchAttachment describe or copy the stored file.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.BaseAttachment;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.FileItem;
import com.welrelor.freedom.model.LocalAttachment;
import com.welrelor.persistency.TableInfo;

public class FileAttachment extends BaseAttachment
{
    /**
     * Source path, set only by the LocalAttachment constructor; the other constructors leave it
     * null. writeContent reads it as the source.
     */
    private String storageName;

    public String getDisplayName()
    {
        return getName7();
    }

    public FileAttachment(LocalAttachment next, UserAccount account) throws Exception
    {
        super(next, account);
        this.storageName = next.path;
    }

    public FileAttachment(String displayName, String absolutePath, UserAccount account) throws Exception
    {
        super(displayName, absolutePath, account);
    }

    public Attachment2 getAttachment() throws Exception
    {
        String subpath = getInternalFilePath();
        // The view reuses the record id, name, internal path and size; its content type comes from
        // getCid and its description from getCharset.
        Attachment2 retval = new LocalAttachment(getRecordId(), getName7(), subpath, getSize());
        retval.contentType = getCid();
        retval.description = getCharset();
        return retval;
    }

    public FileAttachment()
    {
    }

    /**
     * Copies the attached file to the given target path and returns the
     * information of the copied file.
     *
     * @param source the user account
     * @param context the server context
     * @param targetFolderUri the target path of the copy
     */
    public FileItem fetchAttachment(UserAccount source, ServerContext context,
                                    String targetFolderUri) throws Exception
    {
        ResourceStore repository = context.getResourceStore();
        // Copies from the internal path under getSession2 to the target under the given account,
        // then reads the target's info back.
        repository.copyResource(getSession2(), getInternalFilePath(), source, targetFolderUri);
        FileItem retval = (FileItem) repository.getFileInfo(source, targetFolderUri);
        return retval;
    }

    public Datum openContent(UserAccount source, ServerContext context) throws Exception
    {
        // This type has no datum content to open, so the call always fails.
        throw new Exception("Cannot invoke this method in FileAttachmentPSE");
    }

    public void writeContent(UserAccount source, ServerContext context, String emailFolder) throws Exception
    {
        // With emailFolder /InMail//, id 42 and name a.pdf, the path is /InMail//a42_a.pdf. It is
        // set before the transfer so that both branches below target it.
        setInternalFilePath(emailFolder+"a"+getRecordId()+"_"+getName7());

        ResourceStore repository = context.getResourceStore();
        setSize(repository.getLastModified(source, storageName));
        // A valid path is moved out of its old place; otherwise the file is copied and the source
        // stays.
        if (repository.isValidPath(storageName))
        {
            repository.moveResource(source, storageName, getSession2(), getInternalFilePath());
        }
        else
            repository.copyResource(source, storageName, getSession2(), getInternalFilePath());
    }

    protected int getType()
    {
        return 2;
    }

    public String getTableName2()
    {
        return null;
    }

    protected TableInfo getMetadata()
    {
        return null;
    }
}
