/*
 * Changes user passwords and reports a user's account status, including last update time, last
 * password change, and disk usage and quota for the account, its community and its domain. init
 * must run first: it stores the host context that every other method reads, registers the service
 * as a handler and as a tree populator, and sets shared static values in FolderHandler and
 * AccountManager. getAccountStatus and populateTree both end in buildStatus, the first after
 * looking the account up by key and the second with an account already in hand. The service name,
 * permission, error message, datum name and populator key all come from a string table built when
 * the class loads.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.AccountManager;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.common.AccountStatusDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.context2.TreeRegistry;
import com.welrelor.freedom.web.FolderHandler;

import java.util.Date;

public class AccountService implements Service,
        TreePopulator {

    /**
     * Copied into FolderHandler.defaultPath during init, so it only takes effect if it is set
     * before init runs.
     */
    public static String defaultPath;

    /**
     * Set in init, so it refers to the most recently initialized service.
     */
    public static AccountService instance;


    ServerContext host;


    public String getServiceName() {
        return strings[ 0 ];
    }


    public void init( ServerContext host ) throws Exception {

        instance = this;
        this.host = host;

        host.registerHandler( getServiceName(), this );
        host.getDatumProvider().registerTreePopulator( strings[ 4 ], this );

        FolderHandler.defaultPath = defaultPath;

        // When the registry's limit setting reads 0, the limit is UserAccount's default value;
        // otherwise it is DatabaseManager.lastRunTime narrowed to int. The cast requires the datum
        // provider to be a TreeRegistry.
        AccountManager.maxMemberCount =
                ( ( TreeRegistry ) RuntimeState.getService().getDatumProvider() )
                .readLimitSetting() == 0 ? UserAccount.defaultValue() : ( int ) DatabaseManager.lastRunTime;
    }


    public void destroy() throws Exception {}


    /**
     * An empty password is rejected before any lookup. requirePermission runs before the host
     * state is set to 2 and before the update, so no write is attempted until the permission call
     * returns.
     */
    public void changePassword( UserKey userKey, String newPassword ) throws Exception {

        if ( newPassword.length() == 0 ) {
            throw new FreedomException( strings[ 3 ] );
        }

        UserAccount account = 
            host.getSettings().findUserClassByKey( userKey );
        account.requirePermission( strings[ 2 ] );
        host.setState( 2 );
        host.getSettings().updatePassword( account, newPassword );
    }


    public AccountStatusDatum getAccountStatus( UserKey userKey ) throws Exception {
        return buildStatus( host.getSettings().findUserClassByKey( userKey ) );
    }


    /**
     * Fills the datum from the account, its community and its domain. A missing last update date
     * is reported as 0 instead of null, and lastRefreshDate is stamped with the current time in
     * milliseconds.
     */
    private AccountStatusDatum buildStatus( UserAccount account ) throws Exception {

        AccountStatusDatum status = new AccountStatusDatum( strings[ 1 ] );

        Date date = account.getLastUpdateDate();

        if ( date == null ) {

            status.lastLoginDate = 0;
        }
        else {

            status.lastLoginDate = date.getTime();
        }

        status.lastPasswordChange = account.getPasswordChangeDate();

        status.diskUsage = account.getUsage();
        status.diskQuota = account.getDiskQuota();

        Community community = account.getUserRecord();

        status.communityDiskQuota = community.getDiskQuotaSoft();

        status.communityDiskUsage = community.getDiskUsage();

        // This is true only when the community's id equals Community.getActiveId().
        status.isDefaultCommunity = community.getId() == Community.getActiveId();

        status.communityName = community.getName();

        UserDomain domain = account.getDomain();

        status.domainDiskUsage = domain.getDiskUsage();

        status.domainDiskQuota = domain.getDiskQuota();

        status.lastRefreshDate = System.currentTimeMillis();

        return status;
    }


    public Datum populateTree( UserAccount account ) throws Exception {
        return buildStatus( account );
    }


    /**
     * XORs each character with a mask chosen by its index mod 5. For example, index 7 gives 7 % 5
     * = 2 and mask 11. The array is changed in place, and the result is interned so that equal
     * entries share one instance.
     */
    private static String unscramble(char[] array) {
		int mask;
  		for (int i = 0, max = array.length; i < max; ++i) {
			switch (i % 5) {
			case 0: mask = 24; break;
			case 1: mask = 24; break;
			case 2: mask = 11; break;
			case 3: mask = 114; break;
			default: mask = 52; break;
			}
  			array[i] = (char) (array[i] ^ mask);
  		}
		return new String(array).intern();
	}


	/**
	 * Only single-character input is pre-XORed, with 52. unscramble then applies mask 24 to that
	 * position.
	 */
	private static char[] toScrambled(String input) {
 		char[] array = input.toCharArray();
 		if (array.length < 2) {
   			array[0] = (char) (array[0] ^ 52);
 		}
 		return array;
	}


 	/**
 	 * Index 0 is the service name, 1 the status datum name, 2 the permission, 3 the empty-password
 	 * message and 4 the tree populator key.
 	 */
 	private static String[] strings;

	static {
  		strings = new String [] {
/*    0 */   unscramble(toScrambled("")),
/*    1 */   unscramble(toScrambled("")),
/*    2 */   unscramble(toScrambled("")),
/*    3 */   unscramble(toScrambled("")),
/*    4 */   unscramble(toScrambled(""))
  		};
	}
}
