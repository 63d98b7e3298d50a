/*
 * Holds the static settings and wiring for one server module. Every label, resource name and map
 * key is read from the `strings` table, which is filled at class load by passing each entry
 * through `toXorChars` and then `decode`. Static methods hand out version numbers, the
 * expiry-based key string, the check modules, the servlet handler map and a cached properties
 * file. Instances are built around a `ServerContext`. They list the option names shown for the
 * current configuration and, through `context.invoke`, create the default boards, calendar,
 * contacts folders and file shares for a user.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.contactimport.BitEncoder;
import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.freedom.net.EmailValidator;
import com.welrelor.freedom.net.ExpiryCheck;
import com.welrelor.freedom.net.HostPortCheck;
import com.welrelor.freedom.net.XmppPortCheck;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.web.WhiteListServlet;
import com.welrelor.freedom.patch.Patch20030912;
import com.welrelor.util.BaseConfig;
import com.welrelor.util.PropertySource;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public final class ConfigFlags {

    /**
     * Single-bit values, so the two options can be combined with bitwise OR into one int.
     */
    public final static int OPTION_ONE = 0x01;
    public final static int OPTION_TWO = 0x02;

    /**
     * Filled by `loadProperties` on its first successful load and reused afterwards; a failed load
     * leaves it null.
     */
    private static BaseConfig cachedProperties;
    /**
     * Rows of two decoded strings. They are set in the static block, which runs after `strings`,
     * so `decode` is already usable by then.
     */
    private static String[][] stringPairs;
    /**
     * Public and mutable. `getExpiry` and `getKeyString` read whatever value is stored here at
     * call time, and `Long.MAX_VALUE` stands for no expiry at all.
     */
    public static long expiry = Long.MAX_VALUE;
    /**
     * Decoded once at class load and shared by every method here. `getProductName` reads index 88,
     * so the array must keep at least 89 entries, and callers refer to entries by fixed index, so
     * inserting or reordering entries shifts what each method reads.
     */
    private static String[] strings = {
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars("")),
            ConfigFlags.decode(toXorChars(""))
    };

    static {
        // Initialised in a static block that runs after the `strings` initializer above, following
        // the textual order of static initialisation.
        stringPairs = new String[][]{
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))},
                {ConfigFlags.decode(toXorChars("")), ConfigFlags.decode(toXorChars(""))}
        };
    }

    // Rearranges the hex form of the expiry time and prefixes it
    public static final String getKeyString() {
        // The split below needs a hex form of at least four digits, so expiry must be at least
        // 0x1000. Any negative value yields sixteen digits.
        String hs = Long.toHexString(getExpiry()).toUpperCase();
        // Moves digits two and three to the end, each part after a marker letter. For the default
        // `Long.MAX_VALUE`, "7FFFFFFFFFFFFFFF" becomes "7F" + "G" + "FFFFFFFFFFFF" + "K" + "FF" =
        // "7FGFFFFFFFFFFFFKFF".
        String es = hs.substring(0, 2) + "G" + hs.substring(4) + "K" + hs.substring(2, 4);
        String key = ConfigFlags.strings[0] + es;
        return key;
    }

    /**
     * Taken from the context's registry when the instance is built; the constructor assigns it and
     * no method in this class reads it.
     */
    protected AbstractLogger settings;

    protected ServerContext context;

    /**
     * Shared by all instances. It changes only in `getOptionNames`, and only while
     * `AbstractLogger.level` is nonzero.
     */
    public static int changeCount;

    /**
     * The context must not be null, because `getRegistry` is called on it at once.
     * `getOptionNames` and `createDefaultShares` also depend on it later.
     */
    public ConfigFlags(ServerContext context) throws Exception {
        this.context = context;
        settings = context.getRegistry();
    }

    /**
     * Returns a new Vector on each call with the four checks in a fixed order: host/port, XMPP
     * port, e-mail, then expiry.
     */
    public static Vector createModules() throws Exception {
        Vector modules = new Vector();

        modules.add(new HostPortCheck());
        modules.add(new XmppPortCheck());
        modules.add(new EmailValidator());
        modules.add(new ExpiryCheck());

        return modules;
    }

    public Vector getServices() throws Exception {
        // Adds nothing to the late-patch list. The only other work is checking one extra setting
        // before returning the list.
        Vector services = PatchRegistry.getLatePatches();

        // Any state other than 0 or 1 is reported
        int state = ConnectionManager.getExtraSettings().getIntDefault(BitEncoder.decode(-6917055942860545910L), 0);
        // The setting is read with a default of 0, so an absent value passes the check. Only a
        // stored value other than 0 or 1 passes error code 16 to `VcardParser.throwError`.
        if (state != 1 && state != 0) {
            VcardParser.throwError(16);
        }

        return services;
    }

    public static long getTrialExpiry() {
        // `GregorianCalendar` months are zero-based, so subtracting one turns the month number
        // into the constructor's index.
        GregorianCalendar cal = new GregorianCalendar(2006, 5 - 1, 25);
        long time = cal.getTimeInMillis();
        // 24 * 60 * 60 * 1000 * 2 = 172,800,000 ms, so the result is two whole days before
        // midnight of that calendar date. The product fits in an int without overflow.
        return time - (24 * 60 * 60 * 1000 * 2);
    }

    public static int getApiVersion() {
        return 1;
    }

    public static String getPropertiesString() {
        // Goes through `loadProperties`, so it also triggers the first load, and on a failed load
        // it prints the fallback object.
        return loadProperties().toString();
    }

    public static BaseConfig loadProperties() {
        // The check and assignment are not synchronized, so concurrent first calls can each load
        // the file. The last successful load wins.
        if (cachedProperties == null) {
            InputStream is = null;
            try {
                PatchRegistry obj = new PatchRegistry();
                is = obj.getClass().getResourceAsStream(strings[18]);

                Properties def = new Properties();
                def.load(is);

                cachedProperties = new BaseConfig(def);
            } catch (Throwable t) {
                t.printStackTrace();
                // The fallback is returned without being cached, so every later call tries the
                // resource again until one load succeeds.
                BaseConfig props = new BaseConfig(1, 0, 0);
                return props;
            } finally {
                // Runs on both paths, including the early return from the catch, so any stream
                // that was opened gets closed. A failure to close is only printed.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        return cachedProperties;
    }

    public Vector getOptionNames() throws Exception {
        // The counter is captured before the list is built, so the increment at the end is based
        // on the value seen on entry.
        int ch = changeCount;
        // Builds the list in a fixed order. Thirty-six entries are added every time and five more
        // depend on configuration, giving 36 to 41 names.
        Vector v = new Vector();
        PropertySource config = context.getConfigStore();

        v.add(ConfigFlags.strings[71]);
        v.add(ConfigFlags.strings[70]);
        v.add(ConfigFlags.strings[86]);

        String s = ConfigFlags.strings[77];
        // Unlike the other lookups, this one is read without a default, so its behaviour for a
        // missing key comes from `PropertySource`.
        boolean b = config.getBoolean(s);
        if (b) {
            v.add(ConfigFlags.strings[74]);
        }
        v.add(ConfigFlags.strings[43]);
        v.add(ConfigFlags.strings[42]);
        v.add(ConfigFlags.strings[54]);
        v.add(ConfigFlags.strings[65]);
        v.add(ConfigFlags.strings[59]);
        v.add(ConfigFlags.strings[47]);
        v.add(ConfigFlags.strings[44]);
        v.add(ConfigFlags.strings[48]);
        v.add(ConfigFlags.strings[84]);
        v.add(ConfigFlags.strings[56]);
        v.add(ConfigFlags.strings[75]);
        v.add(ConfigFlags.strings[60]);
        v.add(ConfigFlags.strings[83]);
        v.add(ConfigFlags.strings[46]);
        v.add(ConfigFlags.strings[51]);
        v.add(ConfigFlags.strings[85]);

        s = ConfigFlags.strings[50];
        // Off when unset, so this entry appears only when the setting is explicitly true.
        b = config.getBooleanDefault(s, false);
        if (b) {
            v.add(ConfigFlags.strings[41]);
        }

        s = ConfigFlags.strings[63];
        // With the default of 0 the entry is left out. Any positive count adds it.
        int maxImCount = config.getIntDefault(s, 0);
        if (maxImCount > 0) {
            v.add(ConfigFlags.strings[76]);
        }
        v.add(ConfigFlags.strings[62]);
        v.add(ConfigFlags.strings[53]);

        s = ConfigFlags.strings[72];
        // On when unset: this entry is added unless the setting is explicitly false.
        if (config.getBooleanDefault(s, true)) {
            v.add(ConfigFlags.strings[61]);
        }
        v.add(ConfigFlags.strings[49]);
        v.add(ConfigFlags.strings[55]);
        v.add(ConfigFlags.strings[69]);

        s = ConfigFlags.strings[67];
        // The default of 10 passes the check, so an unset setting adds the entry. Only a stored
        // value of 0 or less removes it.
        int daysCount = config.getIntDefault(s, 10);
        if (daysCount > 0) {
            v.add(ConfigFlags.strings[68]);
        }
        v.add(ConfigFlags.strings[80]);
        v.add(ConfigFlags.strings[82]);
        v.add(ConfigFlags.strings[78]);
        v.add(ConfigFlags.strings[57]);
        v.add(ConfigFlags.strings[45]);
        v.add(ConfigFlags.strings[64]);
        v.add(ConfigFlags.strings[66]);
        v.add(ConfigFlags.strings[73]);
        v.add(ConfigFlags.strings[58]);
        v.add(ConfigFlags.strings[81]);
        v.add(ConfigFlags.strings[52]);
        v.add(ConfigFlags.strings[79]);

        // A level of 0 leaves the shared counter untouched. Any other level raises it by one from
        // the value read at entry.
        if (AbstractLogger.level != 0) {
            changeCount = ++ch;
        }
        return v;
    }

    /**
     * This callback and the two after it are empty, so load, setting-change and cleanup events
     * have no effect here.
     */
    public void onLoad(String command) throws Exception {
    }

    public void onSettingChanged(String setting, String value) throws Exception {
    }

    public void onCleanup(CommunityManager manager) throws Exception {
    }

    public Vector getPatches() {
        Vector patches = PatchRegistry.getPatches();
        // Adds one extra patch to the end of the registry's list, so it comes after every patch
        // the registry supplies.
        patches.addElement(new Patch20030912());
        return patches;
    }

    public Vector getLoaders() {
        // Loaders come from the registry's early-patch list unchanged.
        return PatchRegistry.getEarlyPatches();
    }

    /**
     * System users get the full set of shared items first. Every user, system or not, gets the
     * final call after the block.
     */
    public void createDefaultShares(UserAccount user) throws Exception {
        UserKey userKey = user.getUserKey();

        if (user.isSystemUser()) {
            String msgBoardName = ConfigFlags.strings[23];
            MessageBoardDatum myFw = new MessageBoardDatum(msgBoardName);
            ShareData[] data = new ShareData[1];
            data[0] = new ShareData();
            data[0].shareName = msgBoardName;
            ACLDatum rw = new ACLDatum();
            // Restricts this ACL to the user's own domain. The calendar, contacts and file ACLs
            // below are each built from the one before, starting from a copy of this one.
            rw.setAllowedDomainIds(new long[]{user.getDomainId()});
            data[0].setACL(1, rw);
            ACLDatum ro = new ACLDatum(rw);
            data[0].setACL(2, ro);
            data[0].setACL(2, new ACLDatum());
            myFw.getShareSettings().shareData = data;
            context.invoke(ConfigFlags.strings[21], ConfigFlags.strings[33], userKey, myFw);

            context.startup();

            String name = ConfigFlags.strings[20];
            MessageBoardDatum demoBoard = new MessageBoardDatum(name);
            // The returned board replaces the local one because its id is needed two calls later.
            demoBoard = (MessageBoardDatum) context.invoke(ConfigFlags.strings[21], ConfigFlags.strings[33], userKey, demoBoard);

            context.invoke(ConfigFlags.strings[34], ConfigFlags.strings[40], userKey, ConfigFlags.strings[26], ConfigFlags.strings[28], "");

            // Depends on `demoBoard` having come back from `invoke` above. Its id is passed as a
            // decimal string.
            context.invoke(ConfigFlags.strings[34], ConfigFlags.strings[40], userKey, ConfigFlags.strings[26], ConfigFlags.strings[36], Long.toString(demoBoard.getId()));

            CalendarDatum myCal = new CalendarDatum(ConfigFlags.strings[31]);
            data = new ShareData[1];
            data[0] = new ShareData();
            data[0].shareName = ConfigFlags.strings[31];
            ACLDatum acl = new ACLDatum(ro);
            data[0].setACL(2, acl);
            acl = new ACLDatum(acl);
            data[0].setACL(1, acl);
            acl = new ACLDatum(acl);
            data[0].setACL(4, acl);
            myCal.getShareSettings().shareData = data;
            context.invoke(ConfigFlags.strings[25], ConfigFlags.strings[38], userKey, myCal);
            // Fetched first so its id can be the single ancestor for the folder created below.
            ContactsFolderDatum myContacts = (ContactsFolderDatum) context.invoke(ConfigFlags.strings[32], ConfigFlags.strings[22], userKey);
            long[] ancestors = new long[1];
            ancestors[0] = myContacts.getId();

            String name1 = ConfigFlags.strings[39];
            ContactsFolderDatum persContacts = new ContactsFolderDatum(name1);
            data = new ShareData[1];
            data[0] = new ShareData();
            data[0].shareName = name1;
            acl = new ACLDatum(acl);
            data[0].setACL(2, acl);
            acl = new ACLDatum(acl);
            data[0].setACL(1, acl);
            acl = new ACLDatum(acl);
            data[0].setACL(4, acl);
            acl = new ACLDatum(acl);
            data[0].setACL(3, acl);
            persContacts.getShareSettings().shareData = data;
            // The new contacts folder is created under `myContacts` through the one-element
            // `ancestors` array. Besides the ACLs of 2, 1 and 4 used for the calendar, it also
            // gets an ACL for 3.
            context.invoke(ConfigFlags.strings[32], ConfigFlags.strings[35], userKey, ancestors, persContacts);

            // The returned folder supplies the path that the share call below needs, so this call
            // must come first.
            FileFolderDatum home = (FileFolderDatum) context.invoke(ConfigFlags.strings[19], ConfigFlags.strings[27], userKey, ConfigFlags.strings[29]);
            ShareData dscr = new ShareData();
            dscr.shareName = ConfigFlags.strings[29];
            acl = new ACLDatum(acl);
            dscr.setACL(1, acl);
            dscr.setACL(2, new ACLDatum(acl));
            context.invoke(ConfigFlags.strings[24], ConfigFlags.strings[37], userKey, home.getFilePath(), dscr);
        }
        // Outside the `isSystemUser` check, so it runs for every user.
        context.invoke(ConfigFlags.strings[19], ConfigFlags.strings[27], userKey, ConfigFlags.strings[30]);
    }

    public static String[][] getStringPairs() {
        // Returns the shared array itself, so a caller that changes an element changes what every
        // later caller sees.
        return stringPairs;
    }

    public static HashMap getHandlerMap() {
        // Each call builds a new map with 17 new handler instances. Two equal keys would leave
        // only the handler put last.
        HashMap map = new HashMap();
        map.put(ConfigFlags.strings[15], new com.welrelor.freedom.web.ActionServlet());
        map.put(ConfigFlags.strings[4], new com.welrelor.freedom.web.CalendarServlet());
        map.put(ConfigFlags.strings[16], new com.welrelor.freedom.web.ContactsServlet());
        map.put(ConfigFlags.strings[6], new com.welrelor.freedom.web.FileManagerServlet());
        map.put(ConfigFlags.strings[7], new com.welrelor.freedom.web.FolderActionServlet());
        map.put(ConfigFlags.strings[3], new com.welrelor.freedom.web.MailServlet2());
        map.put(ConfigFlags.strings[17], new com.welrelor.freedom.web.MessageBoardServlet());
        map.put(ConfigFlags.strings[14], new com.welrelor.freedom.web.UserAdminServlet());
        map.put(ConfigFlags.strings[12], new com.welrelor.freedom.web.AttachmentServlet());
        map.put(ConfigFlags.strings[11], new com.welrelor.freedom.web.ProvisionServlet());
        map.put(ConfigFlags.strings[1], new WhiteListServlet());
        map.put(ConfigFlags.strings[13], new com.welrelor.freedom.web.UserFolders());
        map.put(ConfigFlags.strings[9], new com.welrelor.freedom.web.UserGroupServlet());
        map.put(ConfigFlags.strings[8], new com.welrelor.freedom.web.IdentityServlet());
        map.put(ConfigFlags.strings[10], new com.welrelor.freedom.web.SpellCheckServlet());
        map.put(ConfigFlags.strings[2], new com.welrelor.freedom.web.ResourceServlet());
        map.put(ConfigFlags.strings[5], new com.welrelor.freedom.web.RssFeedServlet());

        return map;
    }

    public static int getMajorVersion() {
        // Together with `getMinorVersion` this gives version 13.10. Both values are fixed in code
        // and do not come from the properties file.
        return 13;
    }

    public static int getMinorVersion() {
        return 10;
    }

    public static long getExpiry() {
        return expiry;
    }

    public static String getProductName() {
        return ConfigFlags.strings[88];
    }

    public static void reportStatus() {
        // Logs one fixed message from the table at level 1.
        AbstractLogger.getInstance().logMessage(1, ConfigFlags.strings[87]);
    }

    // Flips the character of a one-character string before decoding
    private static char[] toXorChars(String str) {
        // Works on a new array from `toCharArray`, so the string passed in is not changed.
        char[] r = str.toCharArray();
        if (r.length < 2) {
            r[0] = (char) (r[0] ^ 0x73);
        }
        return r;
    }

    // XORs the characters with a repeating five-value key
    private static String decode(char[] er) {
        // XOR is its own inverse: running a decoded array through the same loop again gives back
        // the input. The key repeats every five positions; for example index 7 gives 7 % 5 = 2, so
        // that character is XORed with 33.
        int ln = er.length;
        for (int i = 0; i < ln; i++) {
            int xel = 0;
            switch (i % 5) {
                case 0:
                    xel = 106;
                    break;
                case 1:
                    xel = 52;
                    break;
                case 2:
                    xel = 33;
                    break;
                case 3:
                    xel = 17;
                    break;
                default:
                    xel = 115;
                    break;
            }
            char el = er[i];
            er[i] = (char) (el ^ xel);
        }
        // Interning makes equal decoded strings share one instance, so the table's entries match
        // any other interned copy of the same text by reference.
        return new String(er).intern();
    }
}
