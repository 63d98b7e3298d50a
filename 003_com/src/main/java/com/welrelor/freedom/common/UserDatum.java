/*
 * Holds one user account: login name, password, email, disk usage and quota, last login, domain id
 * and name, user class id, real name parts, SyncML flag and status, each a plain field with
 * accessors. Instances sort by domain name and then by user name. getFullName falls back to the
 * login name when no real name is set. The shared icon path is built at class load from the key
 * array set in the static block, so that block must stay above iconResourcePath.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.util.StringUtils;

public class UserDatum extends Datum {

	String password;
	String email;
	long disk_usage;
	long disk_quota = -1;
	long lastLogin;
	long iddomain;
	boolean isManager;

	/**
	 * USER_CLASS_NORMAL_ID is a compile-time constant, so it is inlined here and reading it does
	 * not by itself start UserClassDatum's static initialization.
	 */
	private long userClass = UserClassDatum.USER_CLASS_NORMAL_ID;

	private String firstName = "";
	private String middleName = "";
	private String lastName = "";

	boolean isUsingSyncML;

	int status = 1;

	private String domainName = "";

	public long trialExpiration;

	public long trialDeletion;

	public UserDatum() {
	  super("");
	}

	public UserDatum(String name) {
	  super(name);
	}

	/**
	 * Constructor for a user that has never logged in and is not a manager.
	 */
	public UserDatum(long id, String name, String password, String email, long disk_usage, long disk_quota, long iddomain, long userClass, String domainName) {
		this(id, name, password, email, disk_usage, disk_quota, 0, false, iddomain, userClass, domainName);
	}

	/**
	 * Constructor
	 */
	public UserDatum(long id, String name, String password, String email, long disk_usage, long disk_quota, long lastLogin, boolean isManager, long iddomain, long userClass, String domainName) {
		super(name);
		setId(id);
		this.password = password;
		this.email = email;
		this.disk_usage = disk_usage;
		this.disk_quota = disk_quota;
		this.lastLogin = lastLogin;
		this.isManager = isManager;
		this.iddomain = iddomain;
		this.userClass = userClass;
		// This goes through setDomainName, so a subclass override of that setter also runs during
		// construction.
		setDomainName(domainName);
	}

	// @see com.welrelor.freedom.common.Datum#isVisible()
	@Override
	public boolean isVisible() {
		// Users are always reported as hidden, whatever their field values.
		return false;
	}

	public boolean isManager() {
		return isManager;
	}

	public boolean isAdmin() {
		// Only the system user is admin
		return this.getName().equals(UserAccount.getSystemUserName());
	}

	// @see com.welrelor.freedom.common.Datum#getIconResourcePath()
	@Override
	public String getIconResourcePath() {
		// Returns the one static path shared by every user, not a per-instance value.
		return iconResourcePath;
	}

	public long getDiskUsage() {
		return disk_usage;
	}

	public long getDiskQuota() {
		return disk_quota;
	}

	public long getLastLogin() {
		return lastLogin;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}

	// Setters
	public void setPassword(String password) {
		this.password = password;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setDiskQuota(long newQuota) {
		this.disk_quota = newQuota;
	}

	public void setLastLogin(long lastLogin) {
		this.lastLogin = lastLogin;
	}

	public void setIDDomain(long iddomain) {
		this.iddomain = iddomain;
	}

	public long getIdDomain() {
		return iddomain;
	}

	public long getUserClass() {
		return userClass;
	}

	public void setUserClass(long userClass) {
		this.userClass = userClass;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFullName() {
		// Empty parts still leave their separating spaces inside the string, because trim only
		// strips the ends. First name Ann, empty middle and last name Lee gives Ann, two spaces,
		// Lee.
		String fullName = (firstName + ' ' + middleName + ' ' + lastName).trim();
		// When all three parts are empty the joined string is two spaces, which trim reduces to
		// length zero.
		if (fullName.length() == 0) {
			// If no real name is specified, return the user name
			fullName = getName();
		}
		return fullName;
	}


	public boolean getIsUsingSyncML() {
		return isUsingSyncML;
	}

	public void setIsUsingSyncML(boolean isUsingSyncML) {
		this.isUsingSyncML = isUsingSyncML;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	// @see java.lang.Comparable#compareTo(java.lang.Object)
  @Override
  public int compareTo(Object objectToCompareTo) {
    // Sort by domain name first, then by user name
    UserDatum other = (UserDatum)objectToCompareTo;
    // nullToEmpty makes a null domain or name sort like an empty one, ahead of any non-empty
    // value. An argument that is not a UserDatum throws ClassCastException at the cast.
    String myDomainName = StringUtils.nullToEmpty(getDomainName());
    String otherDomainName = StringUtils.nullToEmpty(other.getDomainName());
    // For example, domain a.com with user zed sorts before b.com with amy, and a.com with amy
    // sorts before a.com with zed.
    int result = myDomainName.compareTo(otherDomainName);

    if (result == 0) {
      // Only if domain is equal compare by name
      String myName = StringUtils.nullToEmpty(getName());
      String otherName = StringUtils.nullToEmpty(other.getName());
      result = myName.compareTo(otherName);
    }

    return result;
  }

	/**
	 * Returns the user name prefixed with its domain name in brackets.
	 */
	public String getUsernameWithDomainForShares() {
		String myDomainName = getDomainName();
		// Only null skips the brackets. An empty domain name, which is the field default, yields
		// [] before the name; domain x.org with name bob gives [x.org]bob.
		if (myDomainName == null) {
			return getName();
		}
		return '[' + myDomainName + ']' + getName();
	}

	//Coding functions unscrambleString & toScrambledChars
	private static char chars[];

	/**
	 * Uses the same XOR scheme as UserClassDatum, but with this class's own key array and 0x26 as
	 * the one-character XOR value. chars stays null until the static block below runs.
	 */
	private static String unscrambleString(char[] scrambled) {
		for (int i = 0, n = scrambled.length; i < n; i++) {
			scrambled[i] ^= chars[i%5];
		}
		String s = new String(scrambled);
		return s.intern();
	}

	private static char[] toScrambledChars(String unscrambled) {
		char [] a = unscrambled.toCharArray();
		if (a.length < 2) {
			// Scramble "real" end result for strings with only ONE character
			a[0] = (char) (a[0]^0x26);
		}
		return a;
	}

  static {
    // Initialize the chars array
      chars = new char[] {'7', '3', (char) 1, '[', '&'};
  }

  /**
   * Must stay below the static block: static initializers run in textual order, and chars is still
   * null before that block executes.
   */
  private static String iconResourcePath = unscrambleString(toScrambledChars(""));
}
