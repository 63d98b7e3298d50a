package com.welrelor.freedom.services;

import com.welrelor.freedom.model.AccountStatus;
import com.welrelor.freedom.model.TreeNode;

import java.util.Date;

/**
 * Serves account status both as the "AccountStatus" tree populator and through the
 * "AccountStatusService" option.
 */
public class ServerConstants implements com.welrelor.freedom.api.TreePopulator, com.welrelor.freedom.api.ModuleLifecycle {

    /**
     * Returns the account status of a user as its tree node.
     *
     * @param u
     */
    public TreeNode populateTree(com.welrelor.freedom.accounts.UserAccount u) throws Exception {
        return buildStatus(u);
    }

    /**
     * Returns the account status view object for an account.
     *
     * @param u
     */
    public com.welrelor.freedom.model.AccountStatus getAccountStatus(com.welrelor.freedom.model.UserEntry u) throws Exception {
        com.welrelor.freedom.accounts.UserAccount account = context.getSecurityManager().getAccount(u);
        com.welrelor.freedom.model.AccountStatus status = buildStatus(account);
        return status;
    }

    /**
     * Changes the password of a user.
     *
     * @param u
     * @param pass
     */
    public void changePassword(com.welrelor.freedom.model.UserEntry u, String pass) throws Exception {
        // Only an empty password is rejected here. A null one throws NullPointerException before
        // the account lookup.
        if(pass.length() == 0) {
            throw new com.welrelor.freedom.model.LocalizedException("Invalid new password");
        }
        com.welrelor.freedom.accounts.UserAccount account = context.getSecurityManager().getAccount(u);
        // The permission check comes before handleCode(2) and setPassword, so a refused account
        // reaches neither.
        account.checkPermission("change_password");
        context.handleCode(2);
        account.setPassword(pass);
    }

    /**
     * Returns a status view object for an account.
     *
     * @param account
     *
     * @throws Exception
     */
    private AccountStatus buildStatus(com.welrelor.freedom.accounts.UserAccount account) throws Exception {
        AccountStatus status = new AccountStatus("Account Status");
        // The fields hold what AccountTag shows: the password change date, the disk usage and
        // quota of the account and of its community, whether the community is the default one
        // and its name.
        status.startedAt = account.getCreationDate();
        status.sentCount = account.getPasswordChangeDate();
        status.lastError = account.getDiskUsage();
        status.lastCheck = account.getDiskQuota();
        com.welrelor.freedom.accounts.Community c = account.getCommunity();
        status.unreadCount = c.getDiskQuotaSoft();
        status.quotaUsed = c.getDiskUsage();
        // Online is true only when the community is the default one.
        status.online = c.getId() == com.welrelor.freedom.accounts.Community.getCurrentId();
        status.statusText = c.getName5();
        status.messageCount = System.currentTimeMillis();
        return status;
    }

    /**
     * Registers the service with the server context.
     *
     * @param ctx
     *
     * @throws Exception
     */
    public void init(com.welrelor.freedom.api.ServerContext ctx) throws Exception {
        context = ctx;
        ctx.setOption("AccountStatusService", this);
        ctx.getFolderProvider().registerPopulator("AccountStatus", this);
        // This reads serverId, which MailRoots.initServerId sets during MailRoots.init. If this
        // init runs first, errorPage receives the field's initial null.
        com.welrelor.freedom.web.HomeServlet.errorPage = serverId;
        // In folder provider mode 0 the limit is the current account count. Otherwise it is
        // AccountLimits.maxAccounts truncated to int.
        com.welrelor.freedom.accounts.Registrar.maxUsers = ((com.welrelor.freedom.bootstrap.TreeManager) com.welrelor.freedom.bootstrap.ServiceRegistry.getContext().getFolderProvider()).getMaxDepth() == 0
                ? com.welrelor.freedom.accounts.UserAccount.countAccounts() : (int) com.welrelor.freedom.accounts.AccountLimits.maxAccounts;
    }

    public void destroy() throws Exception {
    }

    com.welrelor.freedom.api.ServerContext context;
    public static String serverId;

}
