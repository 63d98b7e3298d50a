package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.api.AuthorizationException;
import com.welrelor.freedom.datum.FileShareData;
import com.welrelor.freedom.model.InternalServerException;
import com.welrelor.freedom.model.FileNotFoundException;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.NotAuthorizedException;
import com.welrelor.freedom.text.EncodedStrings;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Maps virtual file names to physical files.
 * <p>
 * A virtual filename has a vroot (virtual root) and a path within it,
 * e.g. "/vroot/path/name".
 * Each vroot of a user maps to a zpath of the form {zroot}#{name}; the zroot
 * selects a physical base directory configured under "ZRoots".
 * Shared vroots have the form $owner$sharename and are resolved through the
 * share of that owner.
 * <p>
 * Paths in the physical file system are derived from the virtual ones using
 * the path separator of the local machine.
 */
public class VirtualFileMapper implements Serializable
{
	LeveledLogger log = ServiceRegistry.getLogger();
	HashMap         zpathBases;
	boolean             hasDriveRoots;
    ShareManager  shareLookup;
    String sharingKey;
	String sharingSetting;
	private int nativePrefixLength = "/Native//".length();
    boolean             permitted = true;
	public static final String 
    LOGS_ADMIN_ZPATH = "logs#admin",  //when this is the zpath return the log directory
    NATIVE_ADMIN_ZPATH = "native#admin"; //when this is the zpath return a file for '/'
	String cachedName;
	private boolean showServerFiles;
	private String logDirectory;
	
	public static final int ACCESS_EXECUTE=4, ACCESS_WRITE=2, ACCESS_READ=1;
    DomainDao     sharedRoots;
    /** Builds the vroot key of a user
     * @param user a user
     * @return the user name, appended with the hex value of its domain id when
     * that is not the current domain
     */
    public static String buildVrootKey(UserAccount user)
    {return(user.getDomainId()==UserDomain.getCurrentId() ?
            user.getName() :
            new StringBuffer().append(user.getName()).append("__").
                append(Long.toHexString(user.getDomainId())).toString());
    }
	/** Resolves the user owning the files of an existing vroot
	 * @param user a UserAccount
	 * @throws com.welrelor.freedom.model.LocalizedException contains information/message displayable at the client
	 * @return the owner of a shared vroot, otherwise the user itself */
	UserAccount resolveUser(UserAccount user, String vpath)
		throws LocalizedException
	{
        String vroot = extractVroot(vpath);
        String zpath = user.getZpath(vroot);
		// There is no zpath for this vroot
        if(zpath==null)
        {log.log(0,
                  "There is no zpath associated with the vroot '"+vroot+
                  "' for user '"+user.getName()+"'");
		  throw new FileNotFoundException(user.getName(), vpath);
        }
        if(vroot.charAt(0)=='$')
        {
            String vg = vroot.substring(1);
			int subind = vg.indexOf('$');
			if (subind==-1) //malformed shared vroot
			{
				 log.log(0, "Malformed shared vroot: '"+vroot
					+"' for user '"+user.getName()+"'");
                 removeVroot(user, vroot);
                 throw new FileNotFoundException(user.getName(), vpath);
			}
			//x extract the owner of the shared vroot
			String vgName = vg.substring(0, subind);
			try {
				return(sharedRoots.mergeUser(vgName, user));
			}
			catch(LocalizedException le) { throw le; }
			catch(Exception e) {
				log.log(0, e);
				throw new InternalServerException();
			}
        }
        else return(user);
	}
    public static boolean validateVirtualName(String vf)
		throws LocalizedException
	{
        int vg=vf.length();
        int fl = vf.indexOf('/', 1);
        if(fl==-1||vg==fl+1)return(true);
        if(vf.charAt(fl+1)!='/')throw new InternalServerException(
            "Malformed virtual file name: couldn't locate the virtual root in "+
            "the name: "+vf);
        if(vg==fl+2)return(true);
        return(false);
    }
    private void removeVroot(UserAccount user, String vroot)
    {
        EmbeddedDatabase.beginTransaction(2);
        user.removeVroot(vroot);
        log.log(2,"Vroot '"+vroot+"' removed for user " +
                user.getName());
    }
    public File toPhysicalFile(UserAccount user, String vf, int permission)
	throws LocalizedException
	{
        File result = mapToPhysicalFile(user, vf, permission);
        // with drive roots, "/Native//X/..." names a path on drive X
        if(hasDriveRoots&&result.getPath().length()==1&&
			vf.startsWith("/Native//"))
        {
            char c= vf.charAt(nativePrefixLength);
            int secondSep = vf.indexOf('/', nativePrefixLength);
            if(secondSep==-1)result = new File(c+":\\");
            else
            {String subname = vf.substring(secondSep+1);
             result = new File(c+":\\"+subname);
            }
        }
       else
        {
		String rest=vf.substring(vf.indexOf('/', 1)+1).replace('/',File.separatorChar);
		if(hasParentReference(rest))
			throw new NotAuthorizedException(
				"Virtual file name leaves its virtual root: "+vf+
				" (username='"+user.getName()+"')");
		vf=rest;
		result=new File(result,vf);
        }
        return(result);
	}
    private static boolean hasParentReference(String path)
    {
        StringTokenizer st = new StringTokenizer(path, "/" + File.separatorChar);
        while (st.hasMoreTokens())
            if (st.nextToken().equals("..")) return true;
        return false;
    }
    public File mapToPhysicalFile(UserAccount user, String vf, int permission)
	throws LocalizedException
	{
		String vroot = extractVroot(vf);
		String zpath = user.getZpath(vroot);
        if(zpath==null)
        {
            //x There is no zpath for this vroot
            log.log(0, "There is no zpath associated with the vroot '"+vroot+
                "' for user '"+user.getName()+"'");
            throw new FileNotFoundException(user.getName(), vf);
        }
        if(vroot.charAt(0)=='$')
        {String vg = vroot.substring(1);
        int subind = vg.indexOf('$');
        if (subind == -1) //malformed shared vroot
		{log.log(0, "Malformed shared vroot: '"+vroot+"' for user '"+
                 user.getName()+"'");
		  removeVroot(user, vroot);
		  throw new FileNotFoundException(user.getName(), vf);
		}
        //x extract owner and share name of shared vroot
        String vgName = vg.substring(0, subind);
        String shareName = vg.substring(subind+1);
        FileShareData psd = null;
		UserAccount sharedUser = null;
		try
		{
			sharedUser = sharedRoots.mergeUser(vgName, user);
            psd = shareLookup.findShare(sharedUser, shareName);
		}
        // An owner or share that is not found leaves psd null, and the vroot is removed below.
        catch (LocalizedException le) {}
        catch(Exception e) {throw new InternalServerException(e);}
        {
            if(psd == null)
            {log.log(2, "FileShareDataPSE not found for user '" + vgName +
                         "' ,vroot: '" + vroot + "' for user '" + user.getName() +
                         "' -  removing vroot");
                 removeVroot(user, vroot);
                 throw new FileNotFoundException(user.getName(), vf);
            }
        }
        try
        {
            String zp = zpath.length()==0? null: zpath;
            String vp  = psd.resolveVpath(user, zp, permission);
            return toPhysicalFile(sharedUser, vp, permission);
        }
        catch(AuthorizationException ae)
        {int code = ae.getErrorCode();
         String reason = ae.getMessage();
         switch(code)
         {case 0:
             removeVroot(user, vroot);
             break;
         case 1:
             removeVroot(user, vroot);
             break;
         case 2:break;//keep the vroot
         default:
             removeVroot(user, vroot);
             reason = "unknown reason";
         }
         throw new NotAuthorizedException(
            "access denied to user "+user.getName()+", vroot="+vroot+", access attempted="+permission+", reason="+reason);
        }
		catch(LocalizedMessage e)
        {
            e.setDetails("Unable to map a virtual file to physical file: "+
                vf+" - reason: "+e.getMessage());
            throw e;
        }
        catch(Exception e2)
		{
            LocalizedException e = new InternalServerException(e2);
            e.setDetails("Unable to map a virtual file to physical file: "+vf);
            throw e;
		}
    }
	else
		{
		int k = zpath.indexOf('#');
		if ( k == -1)//malformed private vroot
		{
			throw new InternalServerException("Found a zpath "+
				"without the '#' separator: '"+zpath+"' (username='"+user.getName()+"')");
		}


		if ( user.isAdmin() )
		{
			if( NATIVE_ADMIN_ZPATH.equals(zpath) ) //administrators
												  //see all files
				if( showServerFiles ) return new File("/");
				else throw new NotAuthorizedException("Attempted access to server files");
			else if( LOGS_ADMIN_ZPATH.equals(zpath) )
				return new File(logDirectory);
		}

		String zroot = zpath.substring(0,k);
		String pbase = (String)zpathBases.get(zroot);
		if (pbase == null)
		{
				throw new InternalServerException("pbase unknown for this zroot: '"
					+zroot+"' (username='"+user.getName()+"')");
        }
        String logname = zpath.substring(k+1);
        long userDomain = user.getDomainId();
        if ( userDomain != UserDomain.getCurrentId() )
        {
            logname = new StringBuffer().append(logname).append("__").append(Long.toHexString(userDomain)).toString();
        }
		File p = new File(pbase,logname);
		if (p == null)
		{
				throw new InternalServerException(
				"Invalid physical root for user '"+user.getName()+"' ("+p.getAbsolutePath()+")");
		}
		// Create the directory this virtual_file maps to if it doesn't exist
		if (p.exists() && p.isDirectory() || p.mkdirs()) return p;

		throw new InternalServerException("Could not create directory '"+
								p.getAbsolutePath()+"'");
	}

    }
    /** Finds the vroot that must be at the front of vf
      * @param vf virtual file name
      * @throws com.welrelor.freedom.model.LocalizedException if vf is null or malformed
      * @return the vroot
	*/
	public static String extractVroot(String vf)
		throws LocalizedException 
	{
		if (vf == null) throw new InternalServerException("null vpath");
        int vg=vf.charAt(0);
        if(vg!='/')throw new InternalServerException(
            "the virtual file name must start with CommonUtil.fileSeparator: "+
            vf);
		int fl = vf.indexOf('/', 1);  // position of the separator after the vroot
 		if( fl < 2 ) //empty vroot
 		{ throw new InternalServerException(
			"malformed virtual file name: couldn't locate the virtual root in the name: "+vf);
 		}
		return(vf.substring(1, fl));

	}
	public boolean setPermitted(int cap)
	{permitted = (cap<255);
     return(permitted);
    }
	public VirtualFileMapper( ConfigProperties config )
		throws Exception
	{
        zpathBases = new HashMap();
        sharedRoots = EmbeddedDatabase.getSessionManager();
        //initialize this.zpathBases
        ConfigProperties zroot = config.subset("ZRoots");

        for( Enumeration roots = zroot.propertyNames(); roots.hasMoreElements(); )
		{
		   	String key = (String)roots.nextElement();
		    String value = zroot.getString(key);
		    zpathBases.put(key,value);
		}


        shareLookup = new ShareManager();
        ServiceRegistry.setShareRegistry(shareLookup);
        sharingKey = EncodedStrings.get(3458764513820565642L);
		sharingSetting = EmbeddedDatabase.getSettings().getRawString(sharingKey, false);

		File[] roots=  File.listRoots();
		if( roots.length == 1 && roots[0].getAbsolutePath().equals("/") )
			   //then it is usual Unix, Linux, or Mac File World
			 hasDriveRoots = false;
		else hasDriveRoots = true; //then there are drive roots, as on Windows
		String logBaseFileName = config.getString( "Log.BaseFileName" );
		logDirectory = new File( logBaseFileName ).getParentFile().getAbsolutePath();

		showServerFiles = config.getBooleanDefault( "Security.ShowServerFiles", false );
	}
	
}
