/*
 * Login refresh service that registers itself in the ServerContext under its own name. init stores
 * the context and loads the user-settings text into TreeBuilder's static field, URL-decoding and
 * unescaping it when present. It also reads one config section into either a single allowed
 * service or a map of them. refresh checks the requested service against that setup, may strip a
 * suffix from the user name, picks the account, and builds a LoginInfo from the DatumProvider tree
 * and TreeBuilder's settings. A modifying call may also touch the account and shut the context
 * down. The RuntimeContext.singlePass flag changes several of these branches.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LoginInfo;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.TextUtils;
import com.welrelor.util.TypedProperties;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LoginService implements ServiceLifecycle {

    /**
     * This instance field can read the static strings array because static initialization finishes
     * before any instance is created.
     */
    String domainSuffix = strings[3];
    /**
     * Created by init only when the config section has more than one entry; otherwise it stays
     * null.
     */
    Map allowedServices;
    /**
     * Set when the section has exactly one entry, or to its first entry under singlePass. When
     * set, it alone decides isAllowedService.
     */
    String allowedService;
    public ServerContext context;
    private static String strings[] = new String[]{
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars(""))
    };

    public String getServiceName() {
        return strings[2];
    }

    public void init(ServerContext context)
            throws Exception {
        boolean singlePass = RuntimeContext.singlePass;
        this.context = context;
        // Registration happens before the config is read, so the service is already present even
        // if a later step in init throws.
        context.setAttribute(getServiceName(), this);

        TreeBuilder.userSettings =
                context.getConfigStore().getStringChecked(
                        CharUnpacker.unpackSection(8070898716056810700L) +
                        '.' +
                        CharUnpacker.unpack(-9223371894503110389L),
                        false
                );
        if (TreeBuilder.userSettings == null) {
            TreeBuilder.userSettings = "";
            // Under singlePass the empty value also goes through URL decoding and unescaping.
            if (singlePass) {
                TreeBuilder.userSettings = TextUtils.unescapeNumeric(
                        URLDecoder.decode(TreeBuilder.userSettings, strings[0]));
            }
        } else {
            // strings[0] is passed to URLDecoder as the charset name.
            TreeBuilder.userSettings = TextUtils.unescapeNumeric(
                    URLDecoder.decode(TreeBuilder.userSettings, strings[0]));
        }

        TypedProperties p = context.getConfigStore().getSection(strings[1]);
        int size = p.size();
        // With 3 entries, the map receives all three values, unless singlePass stops after the
        // first and also sets allowedService. With 1 entry, only allowedService is set. With 0
        // entries, neither is set, and every service name passes the later check.
        if (size > 1) {
            allowedServices = new HashMap();
        }
        for (Iterator i = p.values().iterator(); i.hasNext();) {
            String service = (String) i.next();

            if (size > 1) {
                allowedServices.put(service, service);
                if (singlePass) {
                    allowedService = service;
                }
            } else {
                allowedService = service;
            }
            if (singlePass) {
                break;
            }
        }
    }

    /**
     * setSchemaName runs on every check, before the allow settings are consulted. After that, a
     * single allowed service must match exactly, a map must contain the name, and with neither
     * configured any name passes.
     */
    private boolean isAllowedService(String service) {
        if (! com.welrelor.freedom.contactimport.DatabaseDialect.
                setSchemaName(service)) {
            return false;
        }
        if (allowedService != null) {
            return allowedService.equals(service);
        }
        if (allowedServices != null) {
            return allowedServices.containsKey(service);
        } else {
            return true;
        }
    }

    /**
     * Passes a null list, which TreeBuilder.getDatumFiltered treats as a request for every
     * populator.
     */
    public LoginInfo refresh(UserKey request, boolean modify,
                             String version, String hostAddress,
                             String referrer, String service)
            throws Exception {
        return refresh(request, modify, null, version, hostAddress,
                referrer, service);
    }

    public LoginInfo refresh(UserKey request, boolean modify,
                             String[] list, String version, String hostAddress,
                             String referrer, String service)
            throws Exception {
        boolean over = RuntimeContext.singlePass;
        // A rejected service throws before any account is read or changed.
        if (!isAllowedService(service)) {
            throw new FreedomSecurityException(strings[10], strings[9] + service);
        }
        // Non-zero when the account should be touched and the context shut down afterwards.
        int commit;
        // Example: with modify set and a 4-character suffix, a 10-character name keeps its first 6
        // characters, and commit becomes 0 unless singlePass is set. Without modify or without the
        // suffix, commit is 1. The stripped name is written back into the caller's UserKey.
        if (modify && request.username.endsWith(domainSuffix)) {
            request.username = request.username.substring(0,
                    request.username.length() - domainSuffix.length());
            commit = 0;
            context.getRegistry().logMessage(133,
                    strings[7] + request.username + (
                            "" +
                            ""));
            if (over) {
                commit = 1;
            }
        } else {
            commit = 1;
        }
        PathResolver resolver = RuntimeContext.getDispatcher().registry;
        UserAccount account;

        // With PathResolver.enabled the account is looked up by key, but singlePass replaces it
        // with the active community's linked account. Without the flag, the active community's
        // account is always used.
        if (PathResolver.enabled) {
            account = context.getServerConfig().findByKey(request);

            if (over) {
                account = context.getServerConfig().getLinkById(
                        CommunityManager.getActiveId()).getLinkedDatum();
            }
        } else {
            account = context.getServerConfig().getLinkById(
                    CommunityManager.getActiveId()).getLinkedDatum();
        }

        LoginInfo response = new LoginInfo();
        // list limits the tree to the named populators; null means all of them.
        response.tree = context.getDatumProvider().getDatumFiltered(account, list);
        response.userSettings = TreeBuilder.getUserSettings();
        response.serverTime = System.currentTimeMillis();
        // Only a modifying call with commit set gets here: the state is set to 2 before the
        // account is touched and the context shut down.
        if (modify && commit != 0) {
            context.setState(2);

            account.touch();
            context.shutdown();
        }
        // Every modifying call logs here, after the commit step above.
        if (modify) {
            context.getRegistry().logMessage(134,
                    strings[4] + request.username + strings[5] + hostAddress +
                            strings[6] + version + strings[8] + referrer + "");
        }
        return response;
    }

    public void destroy()
            throws Exception {
    }

    // A single-character string gets an extra XOR pass before decoding.
    private static char[] toXorChars(String s) {
        char[] ac = s.toCharArray();
        if (ac.length < 2) {
            ac[0] ^= 31;
        }
        return ac;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decode(char[] ac) {
        char ac2[] = ac;
        int j = ac2.length;
        for (int i = 0; j > i; i++) {
            char c = ac2[i];
            int k;
            // The key repeats every five characters: index 12 gives 12 % 5 = 2, so the key is 96.
            switch (i % 5) {
                case 0: // '\0'
                    k = 25;
                    break;

                case 1: // '\001'
                    k = 40;
                    break;

                case 2: // '\002'
                    k = 96;
                    break;

                case 3: // '\003'
                    k = 81;
                    break;

                default:
                    k = 31;
                    break;
            }
            ac2[i] = (char) (c ^ k);
        }

        return (new String(ac2)).intern();
    }


}
