/*
 * Holds one user account: credentials, email, disk usage and quota, last login, domain id and
 * name, user class, name parts, a SyncML flag, status and trial times, mostly behind plain getters
 * and setters. The nine-argument constructor passes lastLogin 0 and isManager false to the
 * eleven-argument one, which sets the Datum name and id and then the fields. getFullName and
 * compareTo combine fields: the first joins the name parts and falls back to the Datum name, the
 * second orders by domain name and then by name. isAdmin and getIconResourcePath read a static
 * table built once at class load.
 */
package com.welrelor.freedom.common;

public class UserDatum extends Datum
{
    String password, email;
    /**
     * The no-argument and name-only constructors leave disk_quota at -1; the full constructors
     * overwrite it.
     */
    long disk_usage, disk_quota = -1, lastLogin, iddomain;
    boolean isManager;

    /**
     * Kept only by the no-argument and name-only constructors; both full constructors replace it.
     */
    private long userClass = 89L;

    private String firstName = "", middleName = "", lastName = "";

    boolean isUsingSyncML;

    /**
     * Starts at 1 and changes only through setStatus.
     */
    int status = 1;
    private String domainName = "";

    public long trialExpiration;
    public long trialDeletion;

    public UserDatum()
    {
        this ( "" );
    }

    public UserDatum ( String name )
    {
        super ( name );
    }

    public UserDatum (long id,  String name,  String password,  String email
        ,  long disk_usage,  long disk_quota, long idDomain, long userClass, String domainName )
    {
        // lastLogin becomes 0 and isManager false; the other arguments pass through unchanged.
        this (id, name, password, email, disk_usage, disk_quota, 0, false, idDomain, userClass, domainName );
    }

    public UserDatum (long id, String name, String password, String email
        , long disk_usage, long disk_quota, long lastLogin, boolean isManager, long idDomain, long userClass, String domainName )
    {
        super ( name );
        this.setId ( id );
        this.password = password;
        this.email = email;
        this.disk_usage = disk_usage;
        this.disk_quota = disk_quota;
        this.lastLogin = lastLogin;
        this.isManager = isManager;
        this.iddomain = idDomain;
        this.userClass = userClass;
        // The value is stored as given, so a null domainName replaces the "" default and compareTo
        // then throws NullPointerException for this user.
        setDomainName ( domainName );
    }

    public boolean isVisible()
    {
        return false;
    }

    public boolean isManager()
    {
        return isManager;
    }

    public boolean isAdmin()
    {
        // True only when the Datum name equals the second entry of the static table exactly, with
        // case counted.
        return getName().equals ( strings[1] );
    }

    public String getIconResourcePath()
    {
        return strings[0];
    }

    public long getDiskUsage()
    {    return disk_usage; }

    public long getDiskQuota()
    {    return disk_quota; }

    public long getLastLogin()
    {    return lastLogin; }

    public String getPassword()
    {    return password; }

    public String getEmail()
    {    return email; }

    public void setPassword ( String password )
    {    this.password = password; }

    public void setEmail ( String email )
    {    this.email = email; }

    public void setDiskQuota ( long disk_quota )
    {    this.disk_quota= disk_quota; }

    public void setLastLogin ( long lastLogin )
    {    this.lastLogin = lastLogin; }

    public void setIDDomain ( long iddomain )
    {    this.iddomain = iddomain; }

    public long getIdDomain()
    {    return iddomain; }

    public long getUserClass ()
    {    return userClass;    }

    public void setUserClass ( long n    )
    {    userClass = n;    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName ( String n )
    {
        firstName = n;
    }

    public String getMiddleName()
    {
        return middleName;
    }

    public void setMiddleName ( String n )
    {
        middleName = n;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName ( String n )
    {
        lastName = n;
    }

    public String getFullName()
    {
        // Parts are joined with single spaces and only the ends are trimmed, so "Ann", "", "Lee"
        // gives "Ann  Lee" with two spaces inside.
        final StringBuffer SB = new StringBuffer();
        SB.append ( firstName );
        SB.append ( ' ' );
        SB.append ( middleName );
        SB.append ( ' ' );
        SB.append ( lastName );
        String ret = SB.toString().trim();
        // When all three parts are empty, trim leaves "" and the Datum name is returned instead.
        if ( ret.length() == 0 )
            ret = getName();
        return ret;
    }

    public boolean getIsUsingSyncML()
    {
        return isUsingSyncML;
    }

    public void setIsUsingSyncML ( boolean n )
    {
        isUsingSyncML = n;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus ( int n )
    {
        status = n;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public void setDomainName ( String n )
    {
        domainName = n;
    }

    /**
     * Orders by domain name, then by Datum name within one domain. The cast throws
     * ClassCastException when o is not a UserDatum.
     */
    public int compareTo ( Object o )
    {
        UserDatum ud = ( UserDatum ) o;
        int n = getDomainName().compareTo ( ud.getDomainName() );
        if ( n == 0 )
        {
            n = getName().compareTo ( ud.getName() );
        }

        return n;
    }

    public String getUsernameWithDomainForShares()
    {
        // The char '[' joined to a String makes a String, so domain "acme" and name "bob" give
        // "[acme]bob".
        return '[' + getDomainName() + ']' + getName();
    }


    //------------------
    private static String[]    strings =
    {
        decipherString ( toXorChars ( "" ) )
        ,    decipherString ( toXorChars ( "" ) )
    };

    /**
     * Copies the input into a new char array that decipherString then changes in place. A one-char
     * input also has that char XORed with 0x5D first.
     */
    private static char[]    toXorChars ( String in )
    {
        final char[]    rc = in.toCharArray();
        if ( rc.length < 2 )
            rc[0] ^= 0x5D;
        return rc;
    }

    private static String    decipherString ( char[]    in )
    {
        // Each char is XORed with one of five keys picked by its index mod 5, so index 0 takes
        // 0x70 and index 6 takes 0x37 because 6 mod 5 is 1. Running the loop twice gives the input
        // back.
        for ( int i = 0 , c = in.length ; i < c ; ++i )
        {
            in[i] ^= ( ( i % 5 ) == 0
                ? 0x70 : ( ( i % 5 ) == 1
                    ? 0x37 : ( ( i % 5 ) == 2
                            ? 0x1A : ( ( i % 5 ) == 3
                                    ? 0x01 : 0x5D ) ) ) );
        }
        // intern returns the pooled instance, so equal results are one shared object.
        return new String ( in ).intern();
    }
    //------------------
}
