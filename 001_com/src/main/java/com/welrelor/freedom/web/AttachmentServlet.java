/*
 * Registers the attachment handler. On init it records its configured servlet name and takes the
 * service locator's security manager as the attachment store. Each getHandler call returns a new
 * AttachmentHandler. Its constants are the parameter and action names that the handler compares
 * against exactly.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.util.LongEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class AttachmentServlet extends BaseServlet
{
    /**
     * Static and assigned in init, so every instance shares the last value set. It is null until
     * init has run.
     */
    private static DomainDao attachmentStore;
    /**
     * Parameters copied from the current request into the pick URLs that AttachmentHandler builds.
     */
    public static final String[] requiredParams = { "AttachmentsKey", "IDFolder" };

    public static final String contactType = "contact";
    public static final String fileType = "file";
    public static final String attachmentTypeParam = "AttachmentType";
    public static final String attachmentIdParam = "IDAttachment";
    public static final String holderPathParam = "HolderPath";
    public static final String attachmentNameParam = "AttachmentName";
    public static final String downloadInlineAction = "DownloadInAttachment";
    public static final String viewInlineAction = "ViewInAttachment";
    public static final String viewContactPickAction = "ViewContactPick";
    public static final String viewRemotePickAction = "ViewRemotePick";
    public static final String viewLocalPickAction = "ViewLocalPick";
    public static final String addPersonalInfoAction = "AddPersonalInfo";
    public static final String storeFilesAction = "StoreFiles";
    public static final String storeContactsAction = "StoreContacts";
    public static final String uploadAction = "Upload";
    public static final String attachmentServiceName = "AttachmentService";
    /**
     * Static and overwritten by each init with the name from ServletConfig.
     */
    public static String servletName;

    /**
     * Read by AttachmentHandler.streamAttachment; returns whatever init last stored.
     */
    static DomainDao getAttachmentStore()
    {
        return attachmentStore;
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        HomeServlet.startupPage = LongEncoder.decode(-9163757087659068113L) + LongEncoder.decode(-9167352474338872089L) + LongEncoder.decode(5764607553341921140L);

        servletName = config.getServletName();
        attachmentStore = BaseServlet.serviceLocator.getSecurityManager();
    }

    protected BasePage getHandler() {
        return new AttachmentHandler(this);
    }
}
