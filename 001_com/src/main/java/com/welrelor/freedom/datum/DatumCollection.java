/*
 * Holds the attachments of one persistent owner and keeps them in step with incoming attachment
 * records, deleting files for records that leave and writing content for records that join. The
 * backing PersistentList is built on first use from the owner, the detached flag and a shared
 * AttachmentList that maps ATTACHMENT rows to their parent. Every public operation goes through
 * that lazily built list, and each element is cast to BaseAttachment.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.lazy.PersistentList;
import com.welrelor.util.WrappedRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DatumCollection
{
    private PersistentList collection;

    /**
     * Read only when the backing list is first built, so it must be set before any call reaches
     * getCollection, as the two-argument constructor does.
     */
    private boolean detached;
    private PersistentObject owner;
    
    /**
     * One link definition shared by all instances, and the null argument satisfies the
     * Marker-typed constructor.
     */
    private static AttachmentList attachmentFactory
        = new AttachmentList(null);
    
    /**
     * Sums getSize over every item, so an empty collection gives 0.
     */
    public long getTotalSize() throws Exception
    {
        long size = 0;
        
        for (Iterator it = iterator(); it.hasNext();)
        {
            BaseAttachment attachment = (BaseAttachment) it.next();
            
            size += attachment.getSize();
        }
        
        return size;
    }
    
    public DatumCollection copyFor(
        HasDatumCollection copy, UserAccount newOwner,
        String password) throws CloneNotSupportedException
    {
        try
        {
            // The copy is built detached and belongs to the given container, and each item is
            // duplicated for the new owner and password before it is added.
            DatumCollection duplicate = new DatumCollection(copy, true);
            
            for (Iterator it = iterator(); it.hasNext();)
            {
                BaseAttachment item
                    = (BaseAttachment) it.next();
                
                duplicate.addItem((BaseAttachment) item.duplicate(newOwner, password));
            }
            return duplicate;
        }
        catch (Exception e)
        {
            throw new WrappedRuntimeException(e);
        }
    }

    public DatumCollection copyFor(
        HasDatumCollection copy, UserAccount user) throws CloneNotSupportedException
    {
        return copyFor(copy, user, null);
    }
    
    /**
     * Brings the collection in line with the given records.
     *
     * @return total size of the kept and added items
     * @throws Exception
     */
    public long syncWith(
        Attachment2[] datums, UserAccount oldAccess,
            UserAccount newAccess, String password)
        throws Exception
    {
        long size = 0;
        
        // A null array means no records remain: every file is deleted under the old account and
        // the size stays 0. An empty array takes the other path and removes the items one by one
        // below.
        if (datums == null)
        {
            deleteAll(oldAccess);
        }
        else
        {
            int realLength = datums.length;

            /*
             * Remove any extras.
             */            
            
            ArrayList extraList = null;
            
            // Example: stored ids 1, 2 and 3 with incoming ids 2 and 4 remove 1 and 3, keep 2 and
            // count its size, then create 4 from its record and count that size too.
            for (Iterator it = iterator(); it.hasNext();)
            {
                BaseAttachment persistent = (BaseAttachment) it.next();
                long persistentId = persistent.getRecordId();
                // The flag stays true only when no incoming record has this item's id, so true
                // marks an item to drop, and each kept item adds its size.
                boolean stillExists = true;
                
                for (int i = 0; i < realLength && stillExists; ++i)
                {
                    if (datums[i].id == persistentId)
                    {
                        stillExists = false;
                    }
                }
                if (stillExists)
                {
                    if (extraList == null)
                    {
                        extraList = new ArrayList();
                    }
                    extraList.add(persistent);
                }
                else
                {
                    size += persistent.getSize();
                }
            }
            // Removal waits until iteration ends so the list is not changed while its iterator is
            // in use.
            if (extraList != null)
            {
                for (Iterator it = extraList.iterator();
                   it.hasNext();)
                {
                    removeItem(
                        (BaseAttachment) it.next(), oldAccess);
                }
            }
            
            /*
             * Finally, add anything missing.
             */
            
            for (int i = 0; i < realLength; ++i)
            {
                BaseAttachment drop = null;
                boolean isMissing = true;
                
                for (Iterator it = iterator();
                        it.hasNext() && isMissing;)
                {
                    BaseAttachment persistent =
                        (BaseAttachment) it.next();
                    
                    if (persistent.getRecordId() == datums[i].id)
                    {
                        isMissing = false;
                    }    
                }
                
                if (isMissing)
                {
                    // The name is fully qualified to pick the accounts package factory over the
                    // AttachmentFactory in this package. The item is built with the old account,
                    // but its content is written with the new one.
                    drop = com.welrelor.freedom.accounts.AttachmentFactory
                        .createAttachmentFrom(datums[i], oldAccess);
                    drop.writeContent(newAccess, ServiceRegistry.getContext(), password);
                    addItem(drop);
                    size += drop.getSize();
                }    
            }
        }
        return size;
    }
    
    private void deleteAll(UserAccount userAcc) throws Exception
    {
        boolean deletedAny = false;
        
        for (Iterator it = iterator(); it.hasNext();)
        {
            ((BaseAttachment) it.next())
                .deleteFile(userAcc, ServiceRegistry.getContext(), true);
            deletedAny = true;
        }
        
        // The list is left untouched when it was empty. Otherwise all files are deleted first and
        // the list is emptied in one step.
        if (deletedAny)
        {
            getCollection().clear();
        }
    }
    
    public void removeAll(UserAccount user, ServerContext context) throws Exception
    {
        updateAll(user, context, true);
    }
    
    /**
     * Each file is deleted or kept according to the flag, and each item's parent datum id is set
     * to 0 and marked. The items themselves stay in this list.
     */
    public void updateAll(UserAccount user, ServerContext context, boolean delete)
        throws Exception
    {
        for (Iterator it = iterator(); it.hasNext();)
        {
            BaseAttachment attachment = (BaseAttachment) it.next();
            
            attachment.deleteFile(user, context, delete);
            attachment.setParentDatumIdAndMark(0L);
        }        
    }

    private void removeItem(BaseAttachment item, UserAccount userAcc)
        throws Exception
    {
        item.deleteFile(userAcc, ServiceRegistry.getContext(), true);
        getCollection().remove(item);
    }
    
    private void addItem(BaseAttachment item)
        throws Exception
    {
        getCollection().add(item);
    }
    
    public BaseAttachment createItem(
        String fileName, UserAccount userAcc, String folderPath)
        throws Exception
    {
        BaseAttachment item = com.welrelor.freedom.accounts.AttachmentFactory.createAttachment(
            fileName, folderPath, userAcc);
        addItem(item);
        return item;
    }
    
    public Attachment2[] getDatumArray()
        throws Exception
    {
        ArrayList items = null;
        
        for (Iterator it = iterator(); it.hasNext();)
        {
            if (items == null)
            {
                items = new ArrayList();
            }
            items.add(((BaseAttachment) it.next()).getAttachment());
        }
        
        // Returns null rather than an empty array when there are no items.
        return (items == null) ?
            null : (Attachment2[]) items.toArray(new Attachment2[items.size()]);
    }

    public int size() throws Exception
    {
        return getCollection().size();
    }
    
    public Iterator iterator() throws Exception
    {
        return getCollection().iterator();
    }
    
    public Collection getItemsOrNull() throws Exception
    {
        Collection values = getCollection();
        if (values.size() == 0)
        {
            return null;
        }
        else
        {
            // Returns the live backing collection, not a copy, so changes made through it affect
            // this object.
            return values;
        }
    }
    
    private Collection getCollection() throws Exception
    {
        if (collection == null)
        {
            collection = new PersistentList(
                attachmentFactory, owner, detached);
        }
        return collection;
    }
    
    public DatumCollection(
        HasDatumCollection container, boolean datuChild) throws Exception
    {
        this(container);
        detached = datuChild;
    }
    
    public DatumCollection(HasDatumCollection container) throws Exception
    {
        // Rejects owners that are not PersistentObjects, because the backing list takes the owner
        // as one.
        if (!(container instanceof PersistentObject))
        {
            throw new Exception(
                "container must be a PersistentObject");    
        }
        this.owner = (PersistentObject) container;
    }
}
