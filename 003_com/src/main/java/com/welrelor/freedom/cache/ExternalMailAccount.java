/*
 * Persistent record for a user's external mail account: server, port, credentials, target folder
 * and fetch flags, tied to its owning user by accountId. It converts to and from
 * ExternalEmailAccountDatum for exchange; outgoing data always carries maskedPassword instead of
 * the password, and incoming maskedPassword leaves the stored password untouched. writeValues and
 * onRead handle the same fields in the same order, encrypting the password through the runtime
 * ServerContext on write and decrypting it on read. Owner name and label are not stored and are
 * looked up lazily.
 */
package com.welrelor.freedom.cache;

import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.RecordSource;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ExternalEmailAccountDatum;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.sql.Resolvable;
import com.welrelor.freedom.sql.ValidatedMap;
import com.welrelor.util.LongEncoder;
import com.welrelor.util.Log;

import java.util.Map;

public class ExternalMailAccount extends EntityRecord implements Resolvable {

    private String pendingKey;
    private String userName;
    private String password;
    private String serverName;
    /**
     * Reads the static defaultPort when an instance is created, so it picks up the settings value
     * loaded by the static block.
     */
    private int port = defaultPort;
    private String toFolder;
    private boolean ssl;
    private long accountId;
    private boolean deleteAfterFetch;
    private boolean asDaemon;
    private boolean onLogin;
    public static String typeName;
    private static String storageName;
    /**
     * Built lazily by getFolderMap and dropped by clearFolderMap, so the next getFolderMap call
     * builds a fresh map.
     */
    private ValidatedMap folderMap;

    /**
     * Not among the written fields. The UserAccount constructor fills both owner fields, and
     * otherwise reloadOwnerInfo fills them on first access.
     */
    private transient String ownerName;
    private transient String ownerLabel;

    private static QueryInfo descriptor;
    /**
     * Value that toDatum sends as the password and that loadFromDatum treats as unchanged; onRead
     * also assigns it when decryption fails.
     */
    public final static String maskedPassword;
    public static int counter;
    public static int defaultPort = 110;

    /**
     * Message and label strings built in the static block. describe uses indices 0 to 9,
     * writeValues index 10 and onRead indices 11 to 13.
     */
    private static String[] strings = new String[14];

    static {
        maskedPassword = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        typeName = decode(toChars(""));
        storageName = decode(toChars(""));

        descriptor = new QueryInfo();

        try {
            // Replaces the 110 fallback with a value from the settings. Any exception, including a
            // missing or non-integer setting, leaves defaultPort at 110.
            defaultPort = DatabaseManager.getSettings().getIntChecked(LongEncoder.encodeLowercase(4611686018427535123L), false);
        } catch (Exception ex) {
        }
    }

    public ExternalMailAccount() {
    }

    /**
     * Sets the owner id before loading the datum. It takes the owner name from the parent and the
     * label from the usage record of the parent's domain, so the later getters need no lookup.
     */
    public ExternalMailAccount(UserAccount parent, ExternalEmailAccountDatum datum) throws Exception {

        setAccountId(parent.getId());
        loadFromDatum(datum);

        this.ownerName = parent.getName();
        this.ownerLabel = DatabaseManager.getHandler().getUsageRecord(parent.getDomainId()).getName();
    }

    public void loadFromDatum(ExternalEmailAccountDatum datum) {
        // Flags the record for saving before any field changes; every field except the password is
        // overwritten from the datum.
        markDirty();

        this.userName = datum.getUserName();

        // A datum that came from toDatum carries maskedPassword, so an unedited round trip keeps
        // the stored password rather than saving the mask.
        if (datum.getPassword().compareTo(maskedPassword) != 0) {
            this.password = datum.getPassword();
        }

        this.serverName = datum.getServerName();
        this.port = datum.getPort();
        // Inverted mapping: leaveOnServer true means deleteAfterFetch false.
        this.deleteAfterFetch = !datum.getLeaveOnServer();
        this.asDaemon = datum.getAsDaemon();
        this.onLogin = datum.getOnLogin();
        this.ssl = datum.getSsl();
        this.toFolder = datum.getToFolder();
    }

    public ExternalEmailAccountDatum toDatum() throws Exception {

        // The datum's name is the user name followed directly by the server name with no
        // separator, so user "a" and server "b" give "ab".
        ExternalEmailAccountDatum datum = new ExternalEmailAccountDatum(getUserName() + "" + getServerName());

        datum.setId(getId());
        datum.setLeaveOnServer(!deleteAfterFetch);
        datum.setAsDaemon(asDaemon);
        datum.setPassword(maskedPassword);
        datum.setServerName(serverName);
        datum.setToFolder(toFolder);
        datum.setUserName(userName);
        datum.setPort(port);
        datum.setOnLogin(onLogin);
        datum.setSsl(ssl);

        return datum;
    }

    @Override
    public String getTableName() {
        return typeName;
    }

    @Override
    protected void writeValues(ValueWriter output) throws Exception {

        // An accountId of 0 means no owner is set, and such a record is refused before anything is
        // written.
        if (accountId == 0) {
            throw new Exception(strings[10]);
        }

        // This field order must match the reads in onRead exactly, with the password last.
        output.writeLong(accountId);
        output.writeString(userName);
        output.writeString(serverName);
        output.writeInt(port);
        output.writeBoolean(deleteAfterFetch);
        output.writeString(toFolder);
        output.writeBoolean(asDaemon);
        output.writeBoolean(onLogin);
        output.writeBoolean(ssl);

        // Encrypt the password field before writing it
        String encrypted = RuntimeState.getService().encrypt(password);
        output.writeString(encrypted);
    }

    @Override
    protected void onRead(ResultReader input) throws Exception {

        accountId = input.readLong();
        userName = input.readString();
        serverName = input.readString();
        port = input.readInt();
        deleteAfterFetch = input.readBoolean();
        toFolder = input.readString();
        asDaemon = input.readBoolean();
        onLogin = input.readBoolean();
        ssl = input.readBoolean();
        // The stored value is ciphertext, which is replaced by its decrypted form just below.
        password = input.readString();

        try {
            password = RuntimeState.getService().decrypt(password);
        } catch (Exception ex) {
            // On decryption failure the error is logged with user, server and the owner's
            // qualified name from resolve. The password becomes maskedPassword, so the record
            // still loads.
            Log.logLevel(0, strings[13] + userName + '@' + serverName + strings[12] + resolve().getQualifiedName() + strings[11]);
            password = maskedPassword;
        }
    }

    @Override
    protected void describe(MessageSink sink) {

        // After the superclass output, emits ten of the fourteen strings in a fixed order.
        super.describe(sink);

        sink.showMessage(strings[9]);
        sink.showMessage(strings[2]);
        sink.showMessage(strings[7]);
        sink.showMessage(strings[1]);
        sink.showMessage(strings[4]);
        sink.showMessage(strings[3]);
        sink.showMessage(strings[6]);
        sink.showMessage(strings[5]);
        sink.showMessage(strings[0]);
        sink.showMessage(strings[8]);
    }

    @Override
    protected long nextId() throws Exception {
        // Record ids come from the runtime monitor's sequence and not from the record source.
        return RuntimeState.getMonitor().next();
    }

    @Override
    protected RecordSource getSession() {
        return DatabaseManager.getQueue();
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long id) {
        this.accountId = id;
        markDirty();
    }

    /**
     * Looks up the owning user by accountId through the DatabaseManager handler on each call;
     * nothing is cached.
     */
    public UserAccount resolve() throws Exception {
        return DatabaseManager.getHandler().getUser(getAccountId());
    }

    @Override
    protected QueryInfo createQueryInfo() {
        return descriptor;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getServerName() {
        return serverName;
    }

    public int getPort() {
        return port;
    }

    public boolean isDeleteAfterFetch() {
        return deleteAfterFetch;
    }

    public boolean isAsDaemon() {
        return asDaemon;
    }

    public boolean isOnLogin() {
        return onLogin;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getToFolder() {
        return toFolder;
    }

    public Map getFolderMap() {

        if (folderMap == null) {
            folderMap = new ValidatedMap(storageName, this);
        }

        return folderMap;
    }

    public static int getDefaultPort() {
        return defaultPort;
    }

    public void clearFolderMap() {
        folderMap = null;
    }

    /**
     * Joins the hex id, server, port, user name and password with '$'. For id 255 and port 995 the
     * key starts "ff$", then the server, then "$995$". If getId throws, the id part is "0".
     */
    public String buildKey() {
        long lid = 0;

        try {
            lid = getId();
        } catch (Exception ignored) {
        }

        return Long.toHexString(lid) + '$' + getServerName() + '$' + getPort() + '$' + getUserName() + '$' + getPassword();
    }

    private void reloadOwnerInfo() throws Exception {

        ServerContext con = RuntimeState.getService();

        // A state of 0 is switched to 1 for the lookups and services are restarted in finally. Any
        // other state is left unchanged.
        boolean state = (con.getState() == 0);

        if (state) {
            con.setState(1);
        }

        try {
            // Reads through the ServerContext settings instead of DatabaseManager, and fills both
            // owner fields in one pass.
            UserAccount parent = con.getSettings().getUser(accountId);
            this.ownerName = parent.getName();
            this.ownerLabel = con.getSettings().getUsageRecord(parent.getDomainId()).getName();
        } finally {
            if (state) {
                con.restartServices();
            }
        }
    }

    public String getOwnerName() throws Exception {

        // One reload fills both name and label, so whichever getter runs first also serves the
        // other.
        if (ownerName == null) {
            reloadOwnerInfo();
        }

        return ownerName;
    }

    public String getOwnerLabel() throws Exception {

        if (ownerLabel == null) {
            reloadOwnerInfo();
        }
        return ownerLabel;
    }

    private static char[] toChars(String input) {

        char[] chars = input.toCharArray();

        if (chars.length < 2) {
            // A one-character input is XORed with '.', and longer input is left as is.
            chars[0] = (char) (chars[0] ^ '.');
        }

        return chars;
    }

    private static String decode(char[] input) {

        // XORs each character in place with a key chosen by its index modulo 5, then interns the
        // result.
        for (int ii = 0, iL = input.length; ii < iL; ii++) {
            int key;
            switch (ii % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 46;
                    break;
            }
            input[ii] = (char) (input[ii] ^ key);
        }

        return new String(input).intern();
    }
}
