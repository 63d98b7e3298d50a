/*
 * Models a community as a folder node in the datum tree. It holds the community's manager,
 * description, domain, disk usage and quota, status and trial times. The full constructor sets
 * every field from stored values, and its id becomes the datum id. The insert, remove and
 * removeAll overrides keep a user count in step with the children. The display name is the datum
 * name looked up in the message catalog under this class's translation group.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

public class CommunityManagerDatum extends Datum {
	public boolean has_loaded=false;
	public static final String serviceName = unscrambleString(toScrambledChars(""));
	long IDcommunity;
	long IDmanager;
	long iddomain;

	long disk_usage;
	/**
	 * Stays -1 unless the full constructor or setDiskQuota sets it; nothing shown reads a meaning
	 * into -1.
	 */
	long disk_quota = -1;
	public boolean isAdministrator=false;
	/**
	 * The full constructor can seed this with any value, and insert and remove then adjust it by
	 * one. So it is the seed plus later changes, not a recount of children.
	 */
	private int numUsers;
	
	String CommunityDescription;
	String UserManager;
	public boolean isDefault;
	
	/**
	 * Starts at 1 and changes only through setStatus.
	 */
	int status = 1;
	public long trialExpiration;
	public long trialDeletion;
	
	public CommunityManagerDatum() {
		// Uses the second entry of the strings table as the datum name. That static table is built
		// during class initialisation, before any constructor runs.
		super(strings[1]);
	}

	public void insert( Datum child ) {
		// Every call adds one, after the parent class has placed the child.
		super.insert( child );
		numUsers ++;
	}
	
	public boolean remove( Datum child ) {
		boolean b = super.remove( child );
		// Decrements only when the parent reports the child was removed, so removing an absent
		// child leaves the count unchanged.
		if (b) numUsers --;
		return b;
	}

        public void removeAll() {
          super.removeAll();
          // Resets to zero after clearing, so the count is zero whatever value the constructor
          // seeded.
          numUsers=0;
        }

	public int getNumUsers() {
		return numUsers;
	}

	public CommunityManagerDatum(String name) {
          super(name);
        }

        /**
     * Constructor.
     *
     * @param iddomain   long
     * @param IDcommunity   long
     * @param IDmanager   long
     * @param Name       String
     */
    public CommunityManagerDatum(String Name, String UserManager,
			    String CommunityDescription, 
			    long disk_usage,
			    long disk_quota, 
			    long IDcommunity, 
			    long IDmanager, 
			    int numUsers,
			    boolean isDefault,
			    long iddomain			    
			    ) {
    	super(Name);
    	this.UserManager = UserManager;
    	this.CommunityDescription = CommunityDescription;
    	this.IDcommunity = IDcommunity;
    	this.IDmanager = IDmanager;
        this.iddomain= iddomain;
        
        this.disk_usage = disk_usage;
        this.disk_quota = disk_quota;
        this.numUsers = numUsers;
        
        // Makes the datum id equal the community id, so lookups by id find this community.
        setId(IDcommunity);
        this.isDefault = isDefault;
    }
    

    public String getCommunityName() {
    	return getName();
    }
    
    public String getUserManager() {
    	return UserManager;
    }

    public long getIDUserManager() {
    	return IDmanager;
    }

    public long getIDDomain() {
    	return iddomain;
    }

    public String getCommunityDescription() {
    	return CommunityDescription;
    }

    public long getDiskUsage() {
    	return disk_usage;
    }
    
    public long getDiskQuota() {
    	return disk_quota;
    }

    public void setUserManager(String UserManager) {
      // An empty string is stored as null, so getUserManager returns null after either null or ""
      // is passed.
      if (UserManager!=null && UserManager.length()<1){
        this.UserManager = null;
      } else
    	this.UserManager = UserManager;
    }

    public void setCommunityDescription(String CommunityDescription) {
    	this.CommunityDescription = CommunityDescription;
    }

    public void setDiskQuota(long DiskQuota) {
    	this.disk_quota = DiskQuota;
    }

    /**
     * Set IDDomain.
     *
     * @param iddomain long
     */
    public void setIDDomain(final long iddomain) {
        this.iddomain = iddomain;
    }

    


    /**
     * Get the path to the icon resource describing the community manager datum.
     *
     * @return java.lang.String the path.
     */
    public String getIconResourcePath() {
        return strings[0];
    }

    public boolean isFolder() {
        return true;
    }

    public static final String TRANSLATION_GROUP = unscrambleString(toScrambledChars(""));

    private static String[] strings = {
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars(""))
    };

    public String getDisplayName(String locale) {
        // The raw name is the lookup key, and the catalog resolves it for the given locale within
        // TRANSLATION_GROUP.
        String value = getName();
        return MessageCatalog.getScopedString(locale, TRANSLATION_GROUP, value);
    }

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

    ////////////////// UTIL
    private static char[] toScrambledChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= '4';
        }
        return chars;
    }

    
    /**
     * XORs each character in place with one of five fixed keys, chosen by index modulo 5. For
     * example, index 7 uses the case-2 key. The result is interned, so equal results share one
     * instance.
     */
    private static String unscrambleString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            switch( i % 5 ) {
            case 1:
        	chars[i] ^= 'p';
        	break;
            case 2:
        	chars[i] ^= '~';
        	break;
            case 3:
        	chars[i] ^= '<';
        	break;
            case 4:
        	chars[i] ^= '4';
        	break;
            case 0:
            default:
        	chars[i] ^= 'G';
        	break;
            }
        }
        return (new String(chars)).intern();
    }
    
    
}
