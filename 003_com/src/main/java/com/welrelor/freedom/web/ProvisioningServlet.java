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
import com.welrelor.freedom.accounts.AccountManager;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.model.GlobalConfig;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.UserService;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.LongEncoder;
import com.welrelor.util.TypedProperties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet to provision new domains, communities or accounts.
 */
public class ProvisioningServlet extends HandlerServlet {
    public static String servletName;
    public final static String PARAM_DOMAIN = decryptString(decodeString(""));
    public final static String PARAM_USER = decryptString(decodeString(""));
    public final static String PARAM_COMMUNITY = decryptString(decodeString(""));
    public final static String PARAM_TOPIC = decryptString(decodeString(""));
    public final static String PARAM_CONTACT = decryptString(decodeString(""));
    public final static String PARAM_ACTION = decryptString(decodeString(""));


    class ProvisionTask extends RequestHandler {
        static final long DAYS = 24 * 60 * 60 * 1000;
        private TypedProperties params;
        private CommunityManager domainService;
        private UserAccount userService;
        private void checkLicense() throws Exception {
            if (GlobalConfig.getProperties().isTrueOrDefault(
                LongEncoder.encodeLowercase(3458764513820556864L), false) ||      // property check
                AccountManager.licenseStamp <= 1086048000000L)
                return;

            RuntimeState.checkedEighth(21);
        }
        @Override
        protected void dispatch(String action) throws Exception {
            boolean isBreak = true;
            do {
            params = appContext.getTypedProperties().getSection(strings[2]);
            checkLicense();
            domainService = appContext.getSettings();
            userService = domainService.getCurrentUserClass();
            request.setAttribute(strings[4], Boolean.TRUE);

            if (action.equals(strings[1])) {
                createUser();
                isBreak = false;
                break;
            }

            if (action.equals(strings[3])) {
                createCommunity();
                isBreak = false;
                break;
            }

            if (action.equals(strings[0])) {
                createDomain();
                isBreak = false;
                break;
            }
            } while (!isBreak);
            if (isBreak) {
                throw new LocalizedException(1, action);
            }
        }

        private void createUser() throws Exception {
            if (!params.isTrueOrDefault(strings[22], false)) {
                throw new FreedomSecurityException(strings[9],
                    strings[19] + request.getRemoteAddr());
            }

            createUserAccount(params.getString(strings[10]), params.getString(strings[21]));

            finish(strings[20]);
        }

        private void createUserAccount(String domain, String parentName) throws Exception {
            // Get needed info
            String userAccountName = getLocalizedString(strings[5]).toLowerCase();
            if (domain != null)
                domain = domain.toLowerCase();
            String clearPwd = getLocalizedString(strings[40]);

            long domainId = domainService.getCommunityIdByName(domain);
            String contactFirstName = getLocalizedString(strings[32], false);
            String contactInitials = getLocalizedString(strings[36], false);
            String contactLastName = getLocalizedString(strings[38], false);
            UserAccount parentUserClass = domainService.getUserClassByCommunityId(domainId);
            UserKey requestor = parentUserClass.getUserKey();
            String __value = strings[46];
            String userassert = (String) appContext.invokeWithTwoArgs(__value, strings[44], requestor, userAccountName);

            if ( userassert != null )
                {
                throw new FreedomException(strings[45], new Object[] {userAccountName +
                                                       ( domain != null ? "" + domain : "" )});
                }

            /*
             ** If not contact name is defined, set name to userName
             */
            if (contactFirstName != null && contactFirstName.length() == 0)
                contactFirstName = userAccountName;

            /*
             ** Add the userAccount. The passed id is the id of the
             ** domain to which this userAccount is to be added
             */
            UserDatum datum = new UserDatum();

            datum.setDiskQuota(params.getLong(strings[41]));
            datum.setPassword(clearPwd);
            datum.setName(userAccountName);
            datum.setIDDomain(domainId);
            String userClassName = params.getStringChecked(strings[43], false);
            long userClassId;
            if (userClassName == null)
                userClassId = 89L;
            else {
                UserClassDatum c = domainService.getUserClassDatumByName(domainId, userClassName);
                if (c == null)
                    throw new FreedomNamedObjectNotFoundException(userClassName);
                userClassId = c.getId();
                }

            datum.setUserClass(userClassId);

            Community community = domainService.findCommunityByNameAndId(parentName, domainId);
            UserDatum returnedDatum = (UserDatum) appContext.invokeWithThreeArgs(strings[14], strings[42], userService.getUserKey(), datum, new Long(community.getId()));
            if (appContext.getTypedProperties().isTrueChecked(strings[18], false)) {
                returnedDatum.trialExpiration = System.currentTimeMillis() + DAYS *
                    appContext.getProperties().getInt(strings[17]);
                returnedDatum.trialDeletion = System.currentTimeMillis() + DAYS *
                    appContext.getProperties().getInt(strings[13]);
                appContext.invokeWithTwoArgs(strings[14], strings[47], userService.getUserKey(), returnedDatum);

                }

            appContext.startServices();

             UserAccount ua = domainService.loadUserClassById(returnedDatum.getId());
             UserKey userAccountKey = ua.getUserKey();
             ContactDatum contact = (ContactDatum) appContext.invokeWithArg(strings[34], strings[31], userAccountKey);
             contact.setField(strings[33], contactFirstName);
             contact.setField(strings[39], contactInitials);
             contact.setField(strings[29], contactLastName);
             appContext.invokeWithTwoArgs(strings[34], strings[27], userAccountKey, contact);

             request.setAttribute(strings[24], ua.getDomain().getName());
             request.setAttribute(strings[5], ua.getUserName());
        }

        private void createCommunity() throws Exception {
            if (!params.isTrueOrDefault(strings[6], false)) {
                throw new FreedomSecurityException(strings[9],
                    strings[7] + request.getRemoteAddr());
            }

            // Create the member community
            CommunityManagerDatum result;
            String parentName = params.getString(strings[10]);

            // Create the user account
            String userAccountName = getLocalizedString(strings[5]);
            result = createCommunityManager(parentName, userAccountName);
            createUserAccount(parentName, result.getName());
            result.setUserManager(userAccountName);
            UserService.instance.updateCommunity(userService.getUserKey(), result);

            finish(strings[8]);
        }

        private CommunityManagerDatum createCommunityManager(String parentName, String userAccountName) throws Exception {
            String communityName = getLocalizedString(strings[15]);

            long parentId = domainService.getCommunityIdByName(parentName);
            CommunityManagerDatum community = new CommunityManagerDatum();

            community.setName(communityName);
            community.setIDDomain(parentId);
            community.setDiskQuota(params.getLong(strings[16]));
            community.setUserManager(userAccountName);
            CommunityManagerDatum result = (CommunityManagerDatum) appContext.invokeWithTwoArgs(strings[14], strings[12], userService.getUserKey(), community);

            if (appContext.getTypedProperties().isTrueChecked(strings[18], false)) {
                result.trialExpiration = System.currentTimeMillis() + DAYS *
                    appContext.getProperties().getInt(strings[17]);
                result.trialDeletion = System.currentTimeMillis() + DAYS *
                    appContext.getProperties().getInt(strings[13]);
                appContext.invokeWithTwoArgs(strings[14], strings[11], userService.getUserKey(), result);

            }

            appContext.startServices();

            request.setAttribute(strings[15], result.getName());

            return result;
        }

        private void createDomain() throws Exception {
            if (!params.isTrueOrDefault(strings[26], false)) {
                throw new FreedomSecurityException(strings[9],
                    strings[37] + request.getRemoteAddr());
            }

            // Get needed info
            String domainName = getLocalizedString(strings[24]);
            String clearPwd = getLocalizedString(strings[40]);

            UserDomainDatum domain = new UserDomainDatum();
            domain.setDiskQuota(params.getLong(strings[30]));
            domain.setMaxusers(params.getIntDefault(strings[28], -1));
            domain.setMaxSyncMLUsers(params.getIntDefault(strings[25], -1));
            domain.setName(domainName);

            UserDomainDatum returnedDomain;
            returnedDomain = UserService.instance.addDomain(userService.getUserKey(), domain, clearPwd);

            if (appContext.getTypedProperties().isTrueChecked(strings[18], false)) {
                returnedDomain.trialExpiration = System.currentTimeMillis() + DAYS *
                    appContext.getProperties().getInt(strings[17]);
                returnedDomain.trialDeletion = System.currentTimeMillis() + DAYS *
                    appContext.getProperties().getInt(strings[13]);
                appContext.invokeWithTwoArgs(strings[14], strings[35], userService.getUserKey(), returnedDomain);

                }

            String contactFirstName = getLocalizedString(strings[32], false);
            String contactInitials = getLocalizedString(strings[36], false);
            String contactLastName = getLocalizedString(strings[38], false);
            UserAccount domainAdmin = domainService.getUserClassByCommunityId(returnedDomain.getId());

            if (contactFirstName != null || contactInitials != null || contactLastName != null) {
                ContactDatum contact = (ContactDatum) appContext.invokeWithArg(strings[34], strings[31], domainAdmin.getUserKey());
                contact.setField(strings[33], contactFirstName);
                contact.setField(strings[39], contactInitials);
                contact.setField(strings[29], contactLastName);
                appContext.invokeWithTwoArgs(strings[34], strings[27], domainAdmin.getUserKey(), contact);

                }

            request.setAttribute(strings[5], domainAdmin.getUserName());
            request.setAttribute(strings[24], returnedDomain.getName());


            finish(strings[23]);
        }

        private static char[] toPaddedChars(String s) {
            char[] paddedChars = s.toCharArray();
            if ((paddedChars.length < 2)) {
               paddedChars[0] ^= 20;
            }
            return paddedChars;
        }

        private static String xorDecode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch(i % 5) {
                    case 0:
                        key = 'h';
                        break;
                    case 1:
                        key = '\t';
                        break;
                    case 2:
                        key = '\f';
                        break;
                    case 3:
                        key = 'b';
                        break;
                    default:
                        key = '\u0014';
                }
                chars[i] ^= key;
            }
            return (new String(chars)).intern();
        }

        static private String[] strings = {
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars("")),
            xorDecode(toPaddedChars(""))
        };
    }



    @Override
    protected RequestHandler createHandler() {
        return new ProvisionTask();
    }

    @Override
    public void initialize(ServletConfig config) throws ServletException {
        super.initialize(config);

        // set the servlet name
        servletName = config.getServletName();
    }


    private static char[] decodeString(String s) {
        char[] paddedChars = s.toCharArray();
        if ((paddedChars.length < 2)) {
           paddedChars[0] ^= 1;
        }
        return paddedChars;
    }

    private static String decryptString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = '\\';
                    break;
                case 1:
                    key = 'W';
                    break;
                case 2:
                    key = 'B';
                    break;
                case 3:
                    key = ';';
                    break;
                default:
                    key = '\u0001';
            }
            chars[i] ^= key;
        }
        return (new String(chars)).intern();
    }
}
