/*
 * Holds the parameter, attribute and action names used by the community and domain management
 * pages, and records its configured servlet name on init. Each getHandler call returns a new
 * ManagerHandler bound to this servlet. Requests are matched against these strings exactly, so a
 * value changed here must also change in every page and handler that sends or compares it.
 */
package com.welrelor.freedom.web;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class CommunityManagerServlet extends BaseServlet {
    /**
     * Paging and sort parameters. IDDomain here is the same string as domainIdParam.
     */
    public static final String[] listParams = { "IDDomain", "IDFolder", "IDItem", "SortField", "SortDir", "BlockSize", "BlockStart" };

    /**
     * Starts as null, and nothing in this class assigns it.
     */
    public static ServiceAction communityService = null;

    public static final String userClassesKey = "UserManager_userclasses";
    public static final String userContactKey = "UserManager_usercontact";
    public static final String domainKey = "UserManager_domain";

    /**
     * diskUsageAttribute and diskUsageParam hold the same text, "diskusage", so the two are
     * interchangeable in string comparisons.
     */
    public static final String numUsersField = "numusers";
    public static final String diskUsageAttribute = "diskusage";

    /**
     * nameParam and diskUsageParam equal the sort-field literals checked by
     * DomainBlockLister.listDomains. There, "name" selects field 0, "diskusage" selects field 1,
     * and any other non-null value selects field 2.
     */
    public static final String nameParam = "name";
    public static final String lastLoginParam = "lastlogin";
    public static final String diskUsageParam = "diskusage";
    public static final String usernameParam = "username";
    public static final String managerNameParam = "ManagerName";
    public static final String managerIdParam = "IDManager";
    public static final String destCommunityIdParam = "IDCommunityDest";
    public static final String searchFilterParam = "SearchFilter";
    public static final String domainDiskQuotaParam = "DomainDiskQuota";
    public static final String communityDiskQuotaParam = "CommunityDiskQuota";
    public static final String userDiskQuotaParam = "UserDiskQuota";
    public static final String password2Param = "Password2";
    public static final String password1Param = "Password1";
    public static final String userClassNameParam = "UserClassName";
    public static final String userClassIdParam = "UserClassId";
    public static final String userNameParam = "UserName";
    public static final String domainDescriptionParam = "DomainDescription";
    public static final String domainNameParam = "DomainName";
    public static final String domainIdParam = "IDDomain";
    public static final String communityDescriptionParam = "CommunityDescription";
    public static final String communityNameParam = "CommunityName";

    public static final String viewUserClassAction = "ViewUserClass";
    public static final String deleteUserClassAction = "DeleteUserClass";
    public static final String editUserClassAction = "EditUserClass";
    public static final String updateUserClassAction = "UpdateUserClass";

    public static final String bulkCreateAction = "BulkCreate";

    /**
     * The value is spelled ViewManagedCommunitites, and a request must use that exact spelling to
     * match it.
     */
    public static final String viewManagedCommunitiesAction = "ViewManagedCommunitites";

    public static final String viewDomainAction = "ViewDomain";
    public static final String editDomainAction = "EditDomain";

    public static final String setManagerAction = "SetManager";

    public static final String searchUserAction = "SearchUser";

    public static final String moveGroupAction2 = "MoveGroup";

    public static final String deleteGroupCommunityAction = "DeleteGroupCommunity";

    public static final String deleteDomainAction = "DeleteDomain";
    public static final String deleteCommunityAction = "DeleteCommunity";
    public static final String deleteGroupUserAction = "DeleteGroupUser";
    public static final String deleteUserAction = "DeleteUser";

    public static final String updateDomainAction = "UpdateDomain";
    public static final String updateCommunityAction = "UpdateCommunity";
    public static final String updateUserAction = "UpdateUser";

    /**
     * Static, null until init, and overwritten on each init.
     */
    public static String servletName = null;

    /**
     * Package-private service name. DomainBlockLister calls the same service by the literal
     * CommunityManagerService.
     */
    static final String serviceName = "CommunityManagerService";

    public void init(ServletConfig config)
            throws ServletException
    {
        super.init(config);
        servletName = config.getServletName();
    }

    /**
     * Returns a fresh ManagerHandler on every call rather than reusing one.
     */
    protected BasePage getHandler()
    {
        return new ManagerHandler(this);
    }
}
