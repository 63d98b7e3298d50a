/*
 * Supplies the server's setup hooks: boot health checks, patch module lists for the upgrade,
 * initial and final stages, the feature name list, default shares for new accounts, the
 * folder-handler map, and version and app metadata. Almost every text it hands out is read from
 * the static strings and stringPairs tables, which are filled at class load by passing literals
 * through toXorChars and then unscramble. Instance methods work through the ServerContext given to
 * the constructor, and setupDefaultShares drives it with a fixed sequence of invoke calls. Static
 * state (deadline, toggleFlag and the cached version) is shared by every instance and every
 * caller.
 */
package com.welrelor.freedom.api;

import com.welrelor.freedom.cache.PatchRegistry;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.healthcheck.ClockCheck;
import com.welrelor.freedom.healthcheck.MailAddressCheck;
import com.welrelor.freedom.healthcheck.PortCheck;
import com.welrelor.freedom.healthcheck.PortConfigCheck;
import com.welrelor.freedom.calendar.ical.LongText;
import com.welrelor.freedom.calendar.ical.VCardMapper;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.patch.Patch20030912;
import com.welrelor.freedom.web.AdminServlet;
import com.welrelor.freedom.web.AttachmentServlet;
import com.welrelor.freedom.web.CaCertServlet;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.CertAdminServlet;
import com.welrelor.freedom.web.CertificateServlet;
import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.DatumServlet;
import com.welrelor.freedom.web.FeedServlet;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.FreedomServlet;
import com.welrelor.freedom.web.IdentityServlet;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.MailingListServlet;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.ProvisioningServlet;
import com.welrelor.freedom.web.ResourceServlet;
import com.welrelor.freedom.web.SpellCheckServlet;
import com.welrelor.freedom.web.UserGroupServlet;
import com.welrelor.freedom.web.WhiteListServlet;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Final class whose instances hold only the context and its error logger, while all lookup tables
 * and most helpers are static.
 */
public final class NewUserSetup {
    protected AbstractLogger logger;
    protected ServerContext context;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    /**
     * Cached result of getSettings, and it stays null until a properties resource loads, so a
     * failed load is tried again on the next call.
     */
    private static Version version;
    /**
     * Read by getDeadline and getActivationCode and set to Long.MAX_VALUE in the static block;
     * being public and non-final, any reassignment changes the activation code produced
     * afterwards.
     */
    public static long deadline;
    private static String[][] stringPairs;
    /**
     * Flipped by getFeatureNames whenever TNode.enabled is set, so after n such calls its value
     * depends only on whether n is odd or even.
     */
    public static boolean toggleFlag;
    /**
     * Decoded once at class load, and methods below index straight into it (indexes up to 94 are
     * read), so reordering entries changes feature names, handler keys, resource paths and invoke
     * targets at once.
     */
    private static String[] strings = {unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")), unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")), unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars("")),
            unscramble(toXorChars(""))};

    static {
        // Static initializers run in textual order, so strings is already filled when this block
        // runs.
        deadline = Long.MAX_VALUE;
        // Two-element rows returned as-is by getStringPairs; callers get this same array, so
        // changes they make are seen by every later caller.
        stringPairs = new String[][]{{unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))},
                {unscramble(toXorChars("")), unscramble(toXorChars(""))}, {unscramble(toXorChars("")), unscramble(toXorChars(""))}};
    }
    /**
     * Keeps the context for the instance methods and takes its error logger once, here.
     */
    public NewUserSetup(ServerContext serverContext) throws Exception {
        context = serverContext;
        logger = serverContext.getErrorLogger();
    }
    /**
     * Builds a new Vector on each call with the checks in a fixed order: port configuration, port,
     * mail address, then clock.
     */
    public static Vector createBootModules() throws Exception {
        Vector v = new Vector();
        v.add(new PortConfigCheck());
        v.add(new PortCheck());
        v.add(new MailAddressCheck());
        v.add(new ClockCheck());
        return v;
    }
    public static int getFormatVersion() {
        int formatVersion = 1;
        return formatVersion;
    }
    /**
     * Builds the feature list in a fixed order from table entries, adding five of them only when
     * context properties allow; the result is a new Vector each call.
     */
    public Vector getFeatureNames() throws Exception {
        boolean previous = toggleFlag;
        Vector v = new Vector();
        TypedProperties props = context.getTypedProperties();
        v.add(strings[71]);
        v.add(strings[76]);
        v.add(strings[86]);
        if (props.isTrue(strings[45])) {
            v.add(strings[61]);
        }
        v.add(strings[58]);
        v.add(strings[57]);
        v.add(strings[82]);
        v.add(strings[92]);
        v.add(strings[93]);
        v.add(strings[72]);
        v.add(strings[63]);
        v.add(strings[80]);
        v.add(strings[79]);
        v.add(strings[51]);
        v.add(strings[78]);
        v.add(strings[62]);
        v.add(strings[91]);
        v.add(strings[70]);
        v.add(strings[88]);
        v.add(strings[60]);
        // Missing keys fall back to the defaults given here, so with none of these properties set
        // strings[90] and strings[48] are added (defaults true and 10), while strings[69] and
        // strings[75] are left out (defaults false and 0).
        if (props.isTrueOrDefault(strings[59], false))
            v.add(strings[69]);
        if (props.getIntDefault(strings[54], 0) > 0)
            v.add(strings[75]);
        v.add(strings[77]);
        v.add(strings[67]);
        if (props.isTrueOrDefault(strings[64], true))
            v.add(strings[90]);
        v.add(strings[47]);
        v.add(strings[46]);
        v.add(strings[55]);
        if (props.getIntDefault(strings[89], 10) > 0)
            v.add(strings[48]);
        v.add(strings[83]);
        v.add(strings[65]);
        v.add(strings[52]);
        v.add(strings[84]);
        v.add(strings[87]);
        v.add(strings[85]);
        v.add(strings[66]);
        v.add(strings[68]);
        v.add(strings[56]);
        v.add(strings[81]);
        v.add(strings[53]);
        v.add(strings[49]);
        v.add(strings[73]);
        v.add(strings[50]);
        v.add(strings[74]);
        // Uses the value read on entry, so two calls with TNode.enabled set return toggleFlag to
        // where it started.
        if (TNode.enabled)
            toggleFlag = !previous;
        return v;
    }
    /**
     * Adds Patch20030912 after the early patches, so it runs last among the upgrade modules
     * returned here.
     */
    public Vector getUpgradeModules() {
        Vector v = PatchRegistry.getEarlyPatches();
        v.addElement(new Patch20030912());
        return v;
    }
    public Vector getInitialModules() {
        return PatchRegistry.getPatches();
    }
    /**
     * Returns the late patches only after checking a stored integer setting whose key is built by
     * LongText.fromLong.
     */
    public Vector getFinalModules() throws Exception {
        Vector v = PatchRegistry.getLatePatches();
        int i = DatabaseManager.getSettings().getIntChecked(LongText.fromLong(-6917055942860545910L), false);
        // Any value other than 0 or 1 is passed to VCardMapper.throwCode with 16 before the vector
        // is returned.
        if (i != 1 && i != 0) {
            VCardMapper.throwCode(16);
        }
        return v;
    }
    public void onSettingChanged(String namePart, String setting) throws Exception {
    }
    /**
     * System accounts get a shared board, guest board, calendar, address book and file folder,
     * each with its ACLs; every account, system or not, then gets the last invoke below.
     */
    public void setupDefaultShares(UserAccount account) throws Exception {
        UserKey key = account.getUserKey();
        if (account.isSystemUserName()) {
            // Message Board
            MessageBoardDatum board = new MessageBoardDatum(strings[35]);
            ShareData[] shares = new ShareData[1];
            shares[0] = new ShareData();
            shares[0].shareName = strings[35];
            ACLDatum aclInfo = new ACLDatum();
            // Limits this ACL to the account's own domain; the ACLs below are each built from the
            // one before, starting from this one.
            aclInfo.setAllowedDomainIds(new long[] { account.getDomainId() });
            shares[0].setACL(1, aclInfo);
            aclInfo = new ACLDatum(aclInfo);
            shares[0].setACL(2, aclInfo);
            // Slot 4 of the board's share gets a fresh ACLDatum that is not built from the
            // domain-limited one.
            shares[0].setACL(4, new ACLDatum());
            board.getShareSettings().shareData = shares;
            context.invoke(strings[34], strings[31], key, board);
            // Commits once, after the first board; nothing later in this method commits.
            context.commit();

            MessageBoardDatum guestBoard = new MessageBoardDatum(strings[25]);
            // Keeps the datum returned by invoke, because its id is written out two lines below.
            guestBoard = (MessageBoardDatum) context.invoke(strings[34], strings[31], key, guestBoard);
            // Writes an empty string first, then the guest board's id as decimal text under
            // another key of the same call target.
            context.invoke(strings[41], strings[28], key, strings[37], strings[38], "");
            context.invoke(strings[41], strings[28], key, strings[37], strings[33], Long.toString(guestBoard.getId()));

            // Calendar
            CalendarDatum calendar = new CalendarDatum(strings[30]);
            ShareData[] calendarShares = new ShareData[1];
            calendarShares[0] = new ShareData();
            calendarShares[0].shareName = strings[30];
            // Each slot gets its own ACLDatum built from the previous one, so the calendar share
            // uses slots 2, 1 and 4 with no object shared between slots.
            aclInfo = new ACLDatum(aclInfo);
            calendarShares[0].setACL(2, aclInfo);
            aclInfo = new ACLDatum(aclInfo);
            calendarShares[0].setACL(1, aclInfo);
            aclInfo = new ACLDatum(aclInfo);
            calendarShares[0].setACL(4, aclInfo);
            calendar.getShareSettings().shareData = calendarShares;
            context.invoke(strings[23], strings[39], key, calendar);

            // Address Book
            ContactsFolderDatum cfd = (ContactsFolderDatum) context.invoke(strings[43], strings[36], key);
            long[] bfdAr = { cfd.getId() };
            ContactsFolderDatum acfd = new ContactsFolderDatum(strings[44]);
            ShareData[] contactShares = new ShareData[1];
            contactShares[0] = new ShareData();
            contactShares[0].shareName = strings[44];
            aclInfo = new ACLDatum(aclInfo);
            contactShares[0].setACL(2, aclInfo);
            aclInfo = new ACLDatum(aclInfo);
            contactShares[0].setACL(1, aclInfo);
            aclInfo = new ACLDatum(aclInfo);
            contactShares[0].setACL(4, aclInfo);
            aclInfo = new ACLDatum(aclInfo);
            // Unlike the calendar, the address book share also fills slot 3.
            contactShares[0].setACL(3, aclInfo);
            acfd.getShareSettings().shareData = contactShares;
            context.invoke(strings[43], strings[26], key, bfdAr, acfd);

            // File folder
            FileFolderDatum fffd = (FileFolderDatum) context.invoke(strings[40], strings[32], key, strings[27]);

            ShareData sd = new ShareData();
            sd.shareName = strings[27];
            aclInfo = new ACLDatum(aclInfo);
            sd.setACL(1, aclInfo);
            // Slot 2 gets a further copy so slots 1 and 2 never hold the same ACLDatum object.
            sd.setACL(2, new ACLDatum(aclInfo));
            context.invoke(strings[42], strings[24], key, fffd.getFilePath(), sd);
        }
        // Runs for every account, after the system-account block if that block ran.
        context.invoke(strings[40], strings[32], key, strings[29]);
    }
    public void onStartup(String domainNameOrNull) throws Exception {
    }
    public void onSessionEvent(Community community) throws Exception {
        return;
    }
    public static String describeSettings() {
        return getSettings().toString();
    }
    /**
     * Lazily loads version data from a properties resource found through PatchRegistry's class,
     * then caches it.
     */
    public static Version getSettings() {
        if (version == null) {
            InputStream settingsInput = null;
            try {
                // If the resource is not found the stream is null and Properties.load throws
                // NullPointerException, which leads to the fallback below.
                settingsInput = new PatchRegistry().getClass()
                                .getResourceAsStream(strings[2]);
                Properties props = new Properties();
                props.load(settingsInput);
                version = new Version(props);
            } catch (Throwable e) {
                e.printStackTrace();
                // Returns a new 1.0.0 Version without caching it, so every later call tries the
                // load again.
                return new Version(1, 0, 0);
            } finally {
                // Closes the stream on both the success and failure paths; a failing close is only
                // printed and does not change the result.
                if (settingsInput != null) {
                    try {
                        settingsInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return version;
    }
    /**
     * Builds a fixed calendar date at midnight in the default time zone (the month argument is
     * zero-based, hence the subtraction) and returns its epoch milliseconds less two days.
     */
    public static long getThresholdTime() {
        GregorianCalendar gc = new GregorianCalendar(2006, 11 - 1,
                15);
        
        long millis = gc.getTimeInMillis();
        // 48 * 60 * 60 * 1000 = 172,800,000, which fits in an int before it is widened for the
        // subtraction.
        millis -= (48 * 60 * 60 * 1000); // two days
        
        return millis;
    }
    public static String getAppName() {
        return strings[1];
    }
    public static int getMajorVersion() {
        return 13;
    }
    public static int getMinorVersion() {
        return 10;
    }
    /**
     * Returns a new map on each call, so handlers are never shared between callers; if two table
     * keys were equal, the later put would replace the earlier handler.
     */
    public static HashMap createFolderHandlers() {
        HashMap folderHandlers = new HashMap();
        folderHandlers.put(strings[6],
                new FolderHandler());
        folderHandlers.put(strings[11],
                new CalendarServlet());
        folderHandlers.put(strings[3],
                new ContactsServlet());
        folderHandlers.put(strings[15],
                new FreedomServlet());
        folderHandlers.put(strings[22],
                new DatumServlet());
        folderHandlers.put(strings[18],
                new MailServlet2());
        folderHandlers.put(strings[4],
                new MessageBoardServlet());
        folderHandlers.put(strings[9],
                new AdminServlet());
        folderHandlers.put(strings[7],
                new AttachmentServlet());
        folderHandlers.put(strings[14], new ProvisioningServlet());
        folderHandlers.put(strings[19],
                new WhiteListServlet());
        folderHandlers.put(strings[21],
                new MailingListServlet());
        folderHandlers.put(strings[10],
                new UserGroupServlet());
        folderHandlers.put(strings[12],
                new IdentityServlet());
        folderHandlers.put(strings[20],
                new SpellCheckServlet());
        folderHandlers.put(strings[13],
                new ResourceServlet());
        folderHandlers.put(strings[5],
                new FeedServlet());
        folderHandlers.put(strings[16],
                new CertificateServlet());
        folderHandlers.put(strings[17],
                new CertAdminServlet());
        folderHandlers.put(strings[8],
                new CaCertServlet());
        return folderHandlers;
    }
    /**
     * Rearranges the upper-case hex form of the deadline and prefixes strings[0]; the hex text
     * needs at least four characters or substring throws.
     */
    public static String getActivationCode() {
        String code = Long.toHexString(getDeadline())
                .toUpperCase();
        code.length();
        // With deadline Long.MAX_VALUE the hex is 7FFFFFFFFFFFFFFF, so the result is 7F + G +
        // FFFFFFFFFFFF + K + FF, giving 7FGFFFFFFFFFFFFKFF after the prefix.
        code = code.substring(0, 2) + "G" + code.substring(4) + "K"
                + code.substring(2, 4);
        return strings[0] + code;
    }
    /**
     * Logs at level 1 through the shared AbstractLogger instance, not the instance's logger field,
     * which is why it can be static.
     */
    public static void markSetupComplete() {
        AbstractLogger.getInstance().logMessageAt(1, strings[94]);
    }
    public static long getDeadline() {
        return deadline;
    }
    public static String[][] getStringPairs() {
        return stringPairs;
    }
    /**
     * Only inputs shorter than two characters are changed here; for a one-character input this XOR
     * and the position-0 XOR in unscramble use the same key and cancel out.
     */
    private static char[] toXorChars(String str) {
        char[] buf = str.toCharArray();
        if (buf.length < 2) {
            buf[0] ^= ';';
        }
        
        return buf;
    }
    /**
     * XORs each character with a repeating five-character key and returns the
     * interned result.
     */
    private static String unscramble(char[] buffer) {
        for (int i = 0, n = buffer.length; i < n; ++i) {
            char dat = buffer[i];
            char key = 0;
            
            // The key depends only on i % 5, and positions 0 and 4 share one key; for example i =
            // 7 gives 7 % 5 = 2, so key 'r'.
            switch (i % 5) {
            case 0:
                key = ';';
                break;
                
            case 1:
                key = '1';
                break;
                
            case 2:
                key = 'r';
                break;
                
            case 3:
                key = 0x07;
                break;
                
            default:
                key = ';';
                break;
            }
            // XOR with a fixed key is its own inverse, so passing the result through the same loop
            // again restores the input.
            dat ^= key;
            buffer[i] = dat;
        }
        
        String strRet = new String(buffer);
        // Interning makes equal results return one shared String instance.
        return strRet.intern();
    }
}
