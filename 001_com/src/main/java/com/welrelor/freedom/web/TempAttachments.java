/*
 * Session-bound store of temporary attachment sets: each key is a temp id mapping to a Hashtable
 * of attachments, and each id has a storage folder named /Temp// plus the id. Callers add through
 * the table getOrCreate returns and read with getFiles; removeTemp drops an id and deletes its
 * folder through FileSystemService using the stored user context. When the object is unbound from
 * the session, every remaining id is removed, provided the registry reports status 2.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.PathUtils;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.LeveledLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class TempAttachments extends Hashtable
implements HttpSessionBindingListener
{

    TempAttachments(UserEntry userContext)
    {
        setContext(userContext);
    }

	/**
	 * Appends (2), (3) and so on until the name is no key: with an extension, report.txt becomes
	 * report(2).txt, then report(3).txt; without, notes becomes notes(2).
	 */
	public String uniqueName(Hashtable attachments, String fileName, boolean hasExtension)
    {
        int counter = 2;
        String name = fileName;
        for (; attachments.containsKey(name); counter++) {
            String suffix = "(" + counter + ')';
            if (hasExtension) {
                String base = PathUtils.getBaseName(fileName);
                String ext = PathUtils.getExtension(fileName);
                name = base + suffix;
                if (ext.length() > 0)
                    name += '.' + ext;
            } else {
                name = fileName + suffix;
            }
        }

        return name;
    }

	public void removeTemp(String tempId)
    throws Exception
    {
        if (tempId != null)
        {
            remove(tempId);
            // The entry is removed before the delete call, so a failing delete still leaves the id
            // gone from this table.
            String tempFolder = "/Temp//" + tempId;
            // The folder path is passed with Boolean.TRUE as the third argument.
            ServiceRegistry.getContext().callService("FileSystemService", "delete", new Object[] { context, tempFolder, Boolean.TRUE });
            LeveledLogger.getInstance().log(2, "Deleted temp attachments from folder " + tempFolder);
        }
    }

	public Attachment2[] getFiles(String tempId)
    throws Exception
    {
        // A null or unknown id gives the shared empty array; otherwise a new array in the table's
        // iteration order.
        if (tempId == null) return EMPTY;
        Hashtable attachments = (Hashtable)get(tempId);
        if (attachments == null) return EMPTY;
        Attachment2[] array = new Attachment2[attachments.size()];
        int index = 0;
        Iterator it = attachments.values().iterator();
        while (it.hasNext())
            array[(index++)] = ((Attachment2)it.next());

        return array;
    }

	public Hashtable getOrCreate(String tempId)
    throws Exception
    {
        // On the first use of an id an empty set is created and registered, so callers can add to
        // the returned table directly.
        Hashtable attachments = (Hashtable)get(tempId);
        if (attachments == null)
        {
            attachments = new Hashtable();
            put(tempId, attachments);
        }
        return attachments;
    }

	public void valueUnbound(HttpSessionBindingEvent hsbe)
    {
        // Temp folders are removed on unbinding only when getStatus() returns 2 (the database is running).
        if (ServiceRegistry.getContext().getStatus() == 2)
        {
            // Each failure is logged and skipped, so the remaining ids are still removed.
            Enumeration tempIds = keys();
            while (tempIds.hasMoreElements()) {
                String tempId = (String)tempIds.nextElement();
                try {
                    removeTemp(tempId);
                } catch (Exception e) {
                    LeveledLogger.getInstance().log(0, e);
                    LeveledLogger.getInstance().log(0, "[Ignored]");
                }
            }
        }
    }

	public void valueBound(HttpSessionBindingEvent hsbe)
    {
    }

	public void setContext(UserEntry context)
    {
        this.context = context;
    }

	/**
	 * Shared zero-length result, which has no elements to alter.
	 */
	private static final Attachment2[] EMPTY = new Attachment2[0];
	private UserEntry context;
}
