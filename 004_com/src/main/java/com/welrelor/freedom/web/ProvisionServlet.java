package com.welrelor.freedom.web;

import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomNamedObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.core.BuildInfo;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.mail2.UserService;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.CodedException;
import com.welrelor.util.TypedProperties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Web interface for provisioning users, communities and domains
 */

public class ProvisionServlet extends BaseServlet
{
   public static String servletName;

   public final static String dataKey = fromXorChars(toXorChars(""));
   public final static String baseKey = fromXorChars(toXorChars(""));
   public final static String configKey = fromXorChars(toXorChars(""));
   public final static String assetKey = fromXorChars(toXorChars(""));
   public final static String fallbackKey = fromXorChars(toXorChars(""));
   public final static String emptyKey = fromXorChars(toXorChars(""));

   // wrap the base handler
   protected BaseHandler createHandler()
   {
      return new ProvisionHandler();
   }


   // wrap the base init, remembering the servlet name
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);
      servletName = config.getServletName();
   }

   // Web interface for provisioning
   class ProvisionHandler extends BaseHandler
   {
      private TypedProperties config;
      private AccountService serverConfig;
      private UserAccount user;
      
      // calls into the runtime context when the flag is not set and the build time is past the cutoff
      private void checkLicense() throws Exception
      {
         if (!ConnectionManager.getSettings().getBooleanDefault(CharUnpacker.unpackLowercase(3458764513820556864L),false)
               && BuildInfo.buildTime > 1086048000000L)
            RuntimeContext.shiftRight3(21);
      }
      
      // create a user in the configured domain and user manager
      private void createUser() throws Exception
      {
         if (!config.getBooleanDefault(messageKeys[33],false))
            throw new FreedomSecurityException(messageKeys[5],
               messageKeys[30]+request.getRemoteAddr());
         addUserToDomain(config.getString(messageKeys[0]),config.getString(messageKeys[32]));
         addMessage(messageKeys[31]);
      }

      // add a user to the target domain within the given user manager
      private void addUserToDomain(String domain, String userManager) throws Exception
      {
         // get name
         String username = getString(messageKeys[2]).toLowerCase();

         // check for a different domain
         if (domain != null)
            domain = domain.toLowerCase();

         // get password
         String password = getString(messageKeys[25]);

         // resolve domain id from name
         long idDomain = serverConfig.getCountByName(domain);

         // get contact information
         String userEmail = getStringWithFlag(messageKeys[26],false);
         String homeNumber = getStringWithFlag(messageKeys[20],false);                 // get home number
         String mobileNumber = getStringWithFlag(messageKeys[18],false);               // get mobile number

         // check for existing user
         if ((String)serverContext.invoke7(messageKeys[38],
            messageKeys[34],
            serverConfig.findByRef(idDomain).getUserKey(),
            username) != null)
            throw new FreedomException(messageKeys[35],
               new Object[] {username+(domain != null ? ""+domain : "")});

         // default email is username
         if (userEmail != null && userEmail.length() == 0)
            userEmail = username;

         // create user datum
         UserDatum userDatum = new UserDatum();
         userDatum.setDiskQuota(config.getLong(messageKeys[39]));        // get disk quota
         userDatum.setPassword(password);
         userDatum.setName(username);
         userDatum.setIDDomain(idDomain);

         // name of user class associated with new user
         String userClassName = config.getStringChecked(messageKeys[36],false);
         long userClass;

         // class id identifies default user class
         if (userClassName == null)
         {
            userClass = 0x59L;
         }
         // get user class by name
         else
         {
            UserClassDatum userClassDatum = serverConfig.getClassDatumByName(idDomain,
               userClassName);
            if (userClassDatum == null)
               throw new FreedomNamedObjectNotFoundException(userClassName);
            userClass = userClassDatum.getId();
         }
         userDatum.setUserClass(userClass);

         // create the user
         CommunityManager userManager2 = serverConfig.getOwnedLinkByName(userManager,idDomain);
         UserDatum newUser = (UserDatum)serverContext.invoke6(messageKeys[13],
            messageKeys[37],
            user.getUserKey(),
            userDatum,
            new Long(userManager2.getId()));

         // If there is a Trial allocation, set the expiration and deletion dates
         if (serverContext.getConfigStore().getBooleanChecked(messageKeys[8],false))
         {
            newUser.trialExpiration =
               System.currentTimeMillis()+1000L*60*60*24*serverContext.getConfigStore().getInt(messageKeys[9]);
            newUser.trialDeletion =
               System.currentTimeMillis()+1000L*60*60*24*serverContext.getConfigStore().getInt(messageKeys[7]);
            serverContext.invoke7(messageKeys[13],messageKeys[40],
               user.getUserKey(),newUser);
         }

         serverContext.startup();
         
         // get new user
         UserAccount userAccount = serverConfig.fetchById(newUser.getId());
         UserKey userKey = userAccount.getUserKey();

         // add email address to user's default account
         ContactDatum userContact = (ContactDatum)serverContext.invoke8(messageKeys[14],messageKeys[27],userKey);
         userContact.setField(messageKeys[19],userEmail);

         // add home number to default account
         userContact.setField(messageKeys[16],homeNumber);

         userContact.setField(messageKeys[17],mobileNumber);             // add mobile number to default account
         serverContext.invoke7(messageKeys[14],messageKeys[24],userKey,userContact);

         // set session attributes
         request.setAttribute(messageKeys[29],userAccount.getDomain().getName());
         request.setAttribute(messageKeys[2],userAccount.getLoginName());
      }

      // create a community manager and a user in that community
      private void createCommunityUser() throws Exception
      {
         // check security configuration
         if (!config.getBooleanDefault(messageKeys[3],false))
            throw new FreedomSecurityException(messageKeys[5],
               messageKeys[1]+request.getRemoteAddr());


         String domain = config.getString(messageKeys[0]);

           // get name
         String loginName = getString(messageKeys[2]);

          // create community manager as the target user manager
         String userManager = createCommunityManager(domain, loginName).getName();


         // create user in the target community
         addUserToDomain(domain,userManager);

         // display success message to caller
         addMessage(messageKeys[4]);
      }

         private CommunityManagerDatum createCommunityManager(String domain, String loginName)
                  throws Exception
         {
            // get community name
            String userManager = getString(messageKeys[10]);

            // resolve domain id from name
            long idDomain = serverConfig.getCountByName(domain);

            // populate community datum
            CommunityManagerDatum communityDatum = new CommunityManagerDatum();
            communityDatum.setName(userManager);
            communityDatum.setIDDomain(idDomain);
            communityDatum.setDiskQuota(config.getLong(messageKeys[6]));
            communityDatum.setUserManager(loginName);

            // add community datum to serverContext
            communityDatum = (CommunityManagerDatum)serverContext.invoke7(messageKeys[13],
               messageKeys[12],
               user.getUserKey(),
               communityDatum);

            // If there is a Trial allocation, set the expiration and deletion dates
            if (serverContext.getConfigStore().getBooleanChecked(messageKeys[8],false))
            {
               communityDatum.trialExpiration =
                  System.currentTimeMillis()+1000L*60*60*24*serverContext.getConfigStore().getInt(messageKeys[9]);
               communityDatum.trialDeletion =
                  System.currentTimeMillis()+1000L*60*60*24*serverContext.getConfigStore().getInt(messageKeys[7]);
               serverContext.invoke7(messageKeys[13],messageKeys[11],
                  user.getUserKey(),communityDatum);
            }

            serverContext.startup();

            request.setAttribute(messageKeys[10],communityDatum.getName());
            return communityDatum;
         }

      // create a domain owned by the current user
      private void createDomain() throws Exception
      {
         // get name of domain
         String newDomain = getString(messageKeys[29]);
         String password = getString(messageKeys[25]);

         // populate domain datum
         UserDomainDatum domainDatum = new UserDomainDatum();
         domainDatum.setDiskQuota(config.getLong(messageKeys[21]));
         domainDatum.setMaxusers(config.getIntDefault(messageKeys[23],-1));
         domainDatum.setMaxSyncMLUsers(config.getIntDefault(messageKeys[22],-1));
         domainDatum.setName(newDomain);

         // add domain datum to server
         domainDatum = UserService.instance.addDomain(user.getUserKey(),domainDatum,password);

         // If there is a Trial allocation, set the expiration and deletion dates
         if (serverContext.getConfigStore().getBooleanChecked(messageKeys[8],false))
         {
            domainDatum.trialExpiration =
               System.currentTimeMillis()+1000L*60*60*24*serverContext.getConfigStore().getInt(messageKeys[9]);
            domainDatum.trialDeletion =
               System.currentTimeMillis()+1000L*60*60*24*serverContext.getConfigStore().getInt(messageKeys[7]);
            serverContext.invoke7(messageKeys[13],messageKeys[28],
               user.getUserKey(),domainDatum);
         }

         // check for contact information
         String userEmail = getStringWithFlag(messageKeys[26],false);
         String homeNumber = getStringWithFlag(messageKeys[20],false);
         String mobileNumber = getStringWithFlag(messageKeys[18],false);

         // add contact details?
         UserAccount userAccount = serverConfig.findByRef(domainDatum.getId());
         if (userEmail != null || homeNumber != null || mobileNumber != null)
         {
            // create contact datum and add email address to default account
            ContactDatum userContact = (ContactDatum)serverContext.invoke8(messageKeys[14],messageKeys[27],
               userAccount.getUserKey());
            userContact.setField(messageKeys[19],userEmail);

            // add home number to default account
            userContact.setField(messageKeys[16],homeNumber);

            userContact.setField(messageKeys[17],mobileNumber);             // add mobile number to default account
            serverContext.invoke7(messageKeys[14],messageKeys[24],userAccount.getUserKey(),userContact);
         }

         // set session attributes
         request.setAttribute(messageKeys[2],userAccount.getLoginName());
         request.setAttribute(messageKeys[29],domainDatum.getName());

         // display success message to caller
         addMessage(messageKeys[15]);
      }

         // Dispatch the request mode to its handler
         protected void dispatch(String mode) throws Exception
         {
            // use servlet configuration subset
            config = serverContext.getConfigStore().subset(messageKeys[44]);

            checkLicense();

            // get serverContext interface
            serverConfig = serverContext.getServerConfig();

            // get current user
            user = serverConfig.getCurrent();

            request.setAttribute(messageKeys[45],Boolean.TRUE);

            // serve required messages
            if (mode.equals(messageKeys[42]))
            {
               createUser();
               return;
            }
            if (mode.equals(messageKeys[43]))
            {
               createCommunityUser();
               return;
            }
            if (mode.equals(messageKeys[41]))
            {
               createDomain();
               return;
            }

            // unsupported message
            throw new CodedException(1,mode);
         }

   // Message Keys
    private static String[] messageKeys = {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))
    };

    // Prepare chars for decoding
    private static char[] toXorChars(String string)
    {
      char[] contents = string.toCharArray();
      if (contents.length < 2)
         contents[0] ^= 0x2B;
      return contents;
   }

   // Decode obfuscated chars
    private static String fromXorChars(char[] contents)
    {
        final int[] xorDecode = {0x03,0x3B,0x4D,0x2B,0x2B};
        for (int i=0, cLen = contents.length; i < cLen; i++)
        {
            contents[i] ^= xorDecode[i%5];
        }

        return new String(contents).intern();
    }
   }

   // Prepare chars for decoding
   private static char[] toXorChars(String string)
   {
      char[] contents = string.toCharArray();
      if (contents.length < 2)
         contents[0] ^= 0x15;
      return contents;
   }

   // Decode obfuscated chars
   private static String fromXorChars(char[] contents)
   {
      final int[] xorDecode = {0x31,0x05,0x05,0x38,0x15};
      for (int i=0, cLen = contents.length; i < cLen; i++)
      {
         contents[i] ^= xorDecode[i%5];
      }
      return new String(contents).intern();
   }
}
