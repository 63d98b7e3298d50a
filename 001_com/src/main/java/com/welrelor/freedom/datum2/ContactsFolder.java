/*
 * Represents a shareable contacts folder datum whose children are split by type into contacts and
 * subfolders. It turns the folder into a ContactFolder view carrying its sharing details, and
 * getChild reaches a linked shared folder through the inherited resolveLink.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.ShareableDatum;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.persistency.TableInfo;

import java.util.Iterator;

public class ContactsFolder extends ShareableDatum
{
    protected String getDatumType()
    {
        return "contactsfolder";
    }

    public Iterator listContacts() throws Exception
    {
        // Children of type 2 are contacts; listFolders takes type 1.
        return childrenOfType(2);
    }

    public Iterator listFolders() throws Exception
    {
        return childrenOfType(1);
    }

    /**
     * The folder whose content is reached at the given access level (1 read, 2 write, 4 delete,
     * 8 create): this one, or the shared folder that a link leads to.
     */
    public ShareableDatum getChild(int level) throws Exception
    {
        return resolveLink(level);
    }

    public TreeNode createView(UserAccount account, ServerContext context) throws Exception
    {
        // Sharing data is filled in steps. Shares are added only once the folder is persisted, and
        // link rules plus the permission count only when it is linked. A count of -1 marks a
        // folder that is not linked.
        ContactFolder retval = new ContactFolder(getName6());

        if (isPersisted())
            retval.getSharing().shares = getShares();
        if (isLinked())
        {
            retval.getSharing().link = getShareRules();
            retval.getSharing().count = getLinkedShare().getPermissions();
        }
        else
            retval.getSharing().count = -1;

        retval.setNodeId(getRecordId());
        return retval;
    }

    public String getShareGroup()
    {
        return "Contacts";
    }

    public ContactsFolder(ContactFolder folder, UserAccount account) throws Exception
    {
        super(folder, account);
    }

    public ContactsFolder()
    {
    }

    public String getTableName2()
    {
        return null;
    }

    protected TableInfo getMetadata()
    {
        return null;
    }

    protected int getType()
    {
        return 2;
    }
}
