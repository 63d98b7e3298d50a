/*
 * Lets a visitor register a user, a community together with its first user, or a domain; each path
 * is refused unless its SelfRegistration setting is true. runAction reads the SelfRegistration
 * settings and runs the license check. It then obtains a new account from the domain DAO, whose
 * entry is the caller for the CommunityManagerService calls, and marks the request to ignore the
 * session. Created users always get first, middle and last names saved on their personal contact,
 * and each path ends on its own success page.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.CommunityFolder;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.Contact2;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.NamedObjectNotFoundException;
import com.welrelor.freedom.model.Session2;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.util.ConfigProperties;

class SelfRegistrationController extends BasePage
{

    /**
     * Account from newUser, used as the calling identity for the add calls.
     */
    private UserAccount session;
    private DomainDao sessionManager;
    private ConfigProperties settings;

    SelfRegistrationController(SelfRegistrationServlet servlet)
    {
        super(servlet);
    }

    protected void runAction(String action)
        throws Exception
    {
        // All keys below are read from the SelfRegistration subset of the server properties.
        settings = BaseServlet.serviceLocator.getProperties().subset("SelfRegistration");
        checkLicense();
        sessionManager = BaseServlet.serviceLocator.getDomainDao();
        session = sessionManager.newUser();
        request.setAttribute("Base_IgnoreSession", Boolean.TRUE);
        if(action.equals("RegisterUser"))
            registerUser();
        else
        if(action.equals("RegisterCommunity"))
            registerCommunity();
        else
        if(action.equals("RegisterDomain"))
            registerDomain();
        else
            throw new ContactException(1, action);
    }

    private void registerDomain()
        throws Exception
    {
        // Disabled unless configured. A refused attempt raises a LocalizedMessage whose second
        // text records the caller's IP.
        if(!settings.getBooleanDefault("AllowDomainSelfRegistration", false))
            throw new LocalizedMessage("Operation not authorized", "Domain self registration attempted, but unauthorized. IP=" + String.valueOf((new StringBuffer(String.valueOf(request.getRemoteAddr())))));
        String domain = getRequiredParam("domain");
        String password = getRequiredParam("password");
        Session2 domainEntry = new Session2();
        // The Session2 end time is set from DefaultCommunityDiskQuota, while the domain password
        // is passed to addDomain separately.
        domainEntry.setEndTime(settings.getLong("DefaultCommunityDiskQuota"));
        domainEntry.setName(domain);
        TreeNode domainNode = (Session2)BaseServlet.serviceLocator.invokeService("CommunityManagerService", "addDomain", session.getUserEntry(), domainEntry, password);
        String firstName = getParam("firstname", false);
        String middleName = getParam("middlename", false);
        String lastName = getParam("lastname", false);
        // The returned node's id finds the domain's account. Its personal contact gets the names
        // only when at least one name was given.
        UserAccount account = sessionManager.findUserById(domainNode.getId());
        if(firstName != null || middleName != null || lastName != null)
        {
            Contact contact = (Contact)BaseServlet.serviceLocator.invokeService("ContactsService", "getPersonalContact", account.getUserEntry());
            contact.setAttribute("first", firstName);
            contact.setAttribute("middle", middleName);
            contact.setAttribute("last", lastName);
            BaseServlet.serviceLocator.invokeService("ContactsService", "savePersonalContact", account.getUserEntry(), contact);
        }
        request.setAttribute("username", account.getUsername());
        request.setAttribute("domain", domainNode.getName2());
        forward2("/SelfRegisterDomainSuccess.jsp");
    }

    private CommunityFolder createCommunity(String domain, String username)
        throws Exception
    {
        String community = getRequiredParam("community");
        // The community is added to the domain found by name, with expiry set to the domain id,
        // joined set to the disk quota from settings and the username as description. It is
        // committed before createUser looks it up by name.
        long domainId = sessionManager.getIdByName(domain);
        CommunityFolder folder = new CommunityFolder();
        folder.setName(community);
        folder.setExpires(domainId);
        folder.setJoined(settings.getLong("DefaultCommunityDiskQuota"));
        folder.setDescription(username);
        CommunityFolder created = (CommunityFolder)BaseServlet.serviceLocator.invokeService("CommunityManagerService", "addCommunity", session.getUserEntry(), folder);
        BaseServlet.serviceLocator.commit();
        request.setAttribute("community", created.getName2());
        return created;
    }

    private void registerCommunity()
        throws Exception
    {
        if(!settings.getBooleanDefault("AllowCommunitySelfRegistration", false))
            throw new LocalizedMessage("Operation not authorized", "Community self registration attempted, but unauthorized. IP=" + String.valueOf((new StringBuffer(String.valueOf(request.getRemoteAddr())))));
        String domain = settings.getString("DefaultDomain");
        // The username both describes the new community and names its first user, who joins that
        // community in DefaultDomain.
        createUser(domain, createCommunity(domain, getRequiredParam("username")).getName2());
        forward2("/SelfRegisterCommunitySuccess.jsp");
    }

    private void createUser(String domain, String community)
        throws Exception
    {
        String username = getRequiredParam("username");
        String password = getRequiredParam("password");
        long domainId = sessionManager.getIdByName(domain);
        String firstName = getParam("firstname", false);
        String middleName = getParam("middlename", false);
        String lastName = getParam("lastname", false);
        // An empty first name becomes the username; a missing one stays null.
        if(firstName != null && firstName.length() == 0)
            firstName = username;
        Contact2 user = new Contact2();
        user.setLastContact(settings.getLong("DefaultUserDiskQuota"));
        // The password is passed through setEmail, the disk quota through setLastContact and the
        // domain id through setLastSeen.
        user.setEmail(password);
        user.setName(username);
        user.setLastSeen(domainId);
        String userClassName = settings.getRawString("DefaultUserClass", false);
        long userClassId;
        // Without DefaultUserClass the fixed class id 89 is used. A named class that is missing
        // from the domain raises NamedObjectNotFoundException.
        if(userClassName == null)
            userClassId = 89L;
        else
        {
            TreeNode userClass = sessionManager.findByCommunityAndName(domainId, userClassName);
            if(userClass == null)
                throw new NamedObjectNotFoundException(userClassName);
            userClassId = userClass.getId();
        }
        user.setRecordType(userClassId);
        PersistentObject communityObject = sessionManager.findCommunityByName(community, domainId);
        TreeNode userNode = (Contact2)BaseServlet.serviceLocator.invokeService("CommunityManagerService", "addUser", session.getUserEntry(), user, new Long(communityObject.getId()));
        // The new user is committed before its account is read back by key, which is then used to
        // save the contact and to fill the success page's domain and username.
        BaseServlet.serviceLocator.commit();
        UserAccount account = sessionManager.findUserByKey(userNode.getId());
        UserEntry entry = account.getUserEntry();
        Contact contact = (Contact)BaseServlet.serviceLocator.invokeService("ContactsService", "getPersonalContact", entry);
        contact.setAttribute("first", firstName);
        contact.setAttribute("middle", middleName);
        contact.setAttribute("last", lastName);
        BaseServlet.serviceLocator.invokeService("ContactsService", "savePersonalContact", entry, contact);
        request.setAttribute("domain", account.getDomain().getName());
        request.setAttribute("username", account.getUsername());
    }

    private void registerUser()
        throws Exception
    {
        if(!settings.getBooleanDefault("AllowUserSelfRegistration", false))
            throw new LocalizedMessage("Operation not authorized", "User self registration attempted, but unauthorized. IP=" + String.valueOf((new StringBuffer(String.valueOf(request.getRemoteAddr())))));
        // New users join DefaultCommunity in DefaultDomain.
        createUser(settings.getString("DefaultDomain"), settings.getString("DefaultCommunity"));
        forward2("/SelfRegisterUserSuccess.jsp");
    }

    private void checkLicense()
        throws Exception
    {
        // Delegates to ServiceRegistry.clampChunk with 21. Because runAction calls this first, an
        // exception from it stops every registration action.
        ServiceRegistry.clampChunk(21);
    }
}
