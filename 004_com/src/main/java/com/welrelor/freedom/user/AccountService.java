package com.welrelor.freedom.user;

import com.welrelor.db.ResultCursor;
import com.welrelor.freedom.common.ComboUserLoginResult;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserKey;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public interface AccountService

{

	public ResultCursor getRecordById(long id)
	throws Exception;

	public UserAccount findByKey(UserKey key)
	throws Exception;

	public UserAccount findByKeyAndName(UserKey key, String name)
	throws Exception;

	public UserAccount loadByKey(UserKey key)
	throws Exception;

	public UserAccount findByKeyAndId(UserKey key, long id)
	throws Exception;

	public UserAccount fetchByKey(UserKey key)
	throws Exception;

	public UserAccount findByNameAndId(String name, long userId) throws Exception;
	
	public UserAccount findByNameAndKey(String name, UserKey key) throws Exception;
	
	public UserAccount findByNameAndAccount(String name, UserAccount account) 
	throws Exception;

	public UserAccount findByName(String name)
	throws Exception;

	public UserAccount loadByNameAndId(String name, long id)
	throws Exception;

	public UserAccount findByNameIdFlag(String name, long id, boolean all)
	throws Exception;
	
	public UserAccount loadById(long id) 
	throws Exception;

	public UserAccount fetchById(long id) 
	throws Exception;

	// fetchById under the names that some callers use

	public default UserAccount getById(long id) throws Exception {
		return fetchById(id);
	}

	public default UserAccount findUser(long id) throws Exception {
		return fetchById(id);
	}

	public default UserAccount getAccount(UserKey key) throws Exception {
		return findByKey(key);
	}

	public default UserDomain getDomain(long id) throws Exception {
		return getSummaryById(id);
	}
	
	public UserDomain getSummaryById(long id) 
	throws Exception;
	
	public UserDomain getSummaryByName(String name) 
	throws Exception;
	
	public ResultCursor getRoot()
	throws Exception;
	
	public UserDomain getSummaryOf(long id)
	throws Exception;
	
	public UserDomain getSummaryForName(String name)
	throws Exception;
	
	public UserDomain getSummaryFromRequest(HttpServletRequest req)
	throws Exception;
	
	public UserKey resolveKey(String name, String id, HttpServletRequest req)  
	throws Exception;
	
	
	public UserAccount findFromRequest(String matchFlag, HttpServletRequest req)
	throws Exception;

	public ComboUserLoginResult loginWithRequest(String matchFlag, HttpServletRequest req)
    throws Exception;
	
	public UserAccount findByRef(long l)
	throws Exception;

	public UserAccount getCurrent()
	throws Exception;

	public CommunityManager getLinkByName(String name, long id)
	throws Exception;
	
	public CommunityManager getOwnedLinkByName(String name, long id)
	throws Exception;
	
	public CommunityManager getLinkById(long currentCid) 
	throws Exception;
	
	public CommunityManager getOwnedLinkById(long cid)
	throws Exception;
	
	public Iterator iterateByNames(String first, String last, long userUid) 
	throws Exception;

	public int countById(long currentUid) 
	throws Exception;

	public int countAll()
	throws Exception;
	
	public int countActive()
	throws Exception;
	
	public int countPending()
	throws Exception;
	
	public int countByRef(long id) 
	throws Exception;

	public UserAccount createAccount(CommunityManager link, 
		String tempPassword, String name, long classId, long dataId, long flags)
	throws Exception;
	
	public UserAccount updateAccount(CommunityManager link,
			String tempPassword, String name, long classId, long dataId, long flags)
	throws Exception;
	
	public void saveAccount(UserAccount a)
	throws Exception;
	
	public void saveAccountWithName(UserAccount account, String authName) 
	throws Exception;

	public CommunityManager createLink(UserDomain agent, String ownerName,
			String name, long campId, long flags, long uid)
	throws Exception;

	public UserDomain createSummary(String name, String name2, String tempPassword, long count, 
		long campId, int userFlags, int uid)
	throws Exception;

	public void saveLink(CommunityManager l)
	throws Exception;
	
	public void saveSummary(UserDomain ue)
	throws Exception;
	
	public void deleteAccount(UserAccount account)
	throws Exception;
	
	public void sendNotice(String authName, String title, String template)
	throws Exception;

	public void sendNoticeWithBody(String authName, String toName, String subject, String body)
	throws Exception;
	
	public boolean isValidPair(String name, String p)
	throws Exception;
	
	public boolean isAvailable(String name)
	throws Exception;

	public long getCountByName(String name)
	throws Exception;

	public long getSizeOf(String name) 
	throws Exception;
	
	public void evictById(long id);

	public UserClassDatum getClassDatum(long classId, long classDatumID)
	throws Exception;

	public UserClassDatum getClassDatumByName(long classId, String name)
	throws Exception;
	
	public Collection listByCategory(long clid)
	throws Exception;

	public Collection listAll() 
	throws Exception;
	
	public long[] listAllIds() 
	throws Exception;

	public long[] listActiveIds()
    throws Exception;
	
	public boolean isOnline();

	public boolean isReady();
	
	File exportTo(File f, UserAccount account)
	throws Exception;

	public void importFrom(File src);

	void renameAccount(UserAccount account, String name) 
	throws Exception;
	
	void assignAccount(UserAccount account, long authKey)
	throws Exception;

}
