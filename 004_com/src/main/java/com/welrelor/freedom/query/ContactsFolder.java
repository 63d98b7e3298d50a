/*
 * Models a shareable contacts folder with type code 2, parent type code 2 and child type codes 2
 * and 1. On save, bindValues writes the inherited values, then a tag-encoded list of ancestor ids
 * gathered by walking loadParent, then a domain id, or 0 when skipDomain is set. readColumns reads
 * the inherited columns, skips the path string and keeps the next long as timestamp. buildDatum
 * produces a ContactsFolderDatum whose share settings reflect the folder's shares, its linked
 * share and eight access flags. Text for logging, the datum type and the store name comes from the
 * static labels array.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.attachments.SharedItem;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.ShareSettings;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.TagCodec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactsFolder extends com.welrelor.freedom.attachments.ShareableDatum {
    public ContactsFolder() {
    }

    public ContactsFolder(ContactsFolderDatum datum, UserAccount ac) throws Exception {
        super(datum, ac);
    }

    @Override
    protected int getParentTypeId() {
        return 2;
    }

    @Override
    protected void bindValues(ParamSetter prms) throws Exception {
        boolean verbose = LocalMailFolder.verbose;
        super.bindValues(prms);
        List pathItems = new ArrayList();
        TreeItem al = this.loadParent();
        // Collects each ancestor's id as a string, nearest parent first: a folder under 42, which
        // is under 7, yields "42" then "7". With LocalMailFolder.verbose set, the walk stops after
        // the first parent.
        while (al != null) {
            pathItems.add("" + al.getId() + "");
            al = al.loadParent();
            if (verbose) break;
        }
        // TagCodec.addAll, given a null start and the id list, encodes the list into the single
        // string parameter.
        prms.setString(TagCodec.addAll(null, pathItems, true));
        // When skipDomain is true, 0 is bound in place of the domain id, and unless verbose is set
        // the method returns before fetch is called.
        if (this.skipDomain) {
            prms.setLong(0L);
            if (!verbose) return;
        }
        prms.setLong(this.fetch().getDomainId());
    }

    @Override
    protected void readColumns(RowReader rrdr) throws Exception {
        super.readColumns(rrdr);
        // The path string is read only to move past its column, so that the next long lines up
        // with timestamp.
        rrdr.readString();
        this.timestamp = rrdr.readLong();
    }

    @Override
    protected void describe(MessageSink print) {
        super.describe(print);
        print.log(ContactsFolder.labels[2]);
        print.log(ContactsFolder.labels[1]);
    }

    @Override
    protected int[] getChildTypes() {
        return TYPE_IDS;
    }

    @Override
    protected TableMetadata createPlan() {
        return tableMetadata;
    }

    @Override
    protected int getTypeCode() {
        return 2;
    }

    @Override
    public String getTableName() {
        return TYPE_NAME;
    }

    public long getTimestamp() {
        // ensureLoaded runs before the field is returned, as in the other getters.
        this.ensureLoaded();
        return this.timestamp;
    }

    @Override
    public String getDatumType() {
        return ContactsFolder.labels[0];
    }

    @Override
    public Datum buildDatum(UserAccount user, ServerContext ctx) throws Exception {
        boolean verbose = LocalMailFolder.verbose;
        ContactsFolderDatum folderDatum = new ContactsFolderDatum(this.getName());
        ShareSettings share = folderDatum.getShareSettings();
        // Share data is copied only for a shared folder; otherwise the datum keeps whatever
        // shareData it was built with.
        if (this.isShared()) {
            share.shareData = this.getShares();
        }
        // For a linked folder whose linked share exists, each of the eight access flags is asked
        // of that share, using the fetched account and the link password. With verbose false the
        // method returns here, skipping the all-true loop below.
        if (this.isLinked()) {
            SharedItem link = this.getLinkedShare();
            if (link != null) {
                LinkData linkData = this.toLinkData();
                share.linkData = linkData;
                UserAccount guest = this.fetch();
                int i = 0;
                while (i < 8) {
                    share.accessFlags[i] = link.isAllowed(guest, linkData.linkPassword, i);
                    ++i;
                    if (verbose) break;
                }
            }
            if (!verbose) {
                folderDatum.setId(this.getId());
                return folderDatum;
            }
        }
        // Reached for folders that are not linked; with verbose false, all eight access flags
        // become true.
        int i = 0;
        do {
            if (i >= 8) break;
            share.accessFlags[i] = true;
            ++i;
        } while (!verbose);
        folderDatum.setId(this.getId());
        return folderDatum;
    }

    public Iterator iterateLevelOne() throws Exception {
        // Type code 1 children; iterateLevelTwo returns type code 2, and together they cover both
        // types in TYPE_IDS.
        return this.getChildrenOfType(1);
    }

    public Iterator iterateLevelTwo() throws Exception {
        return this.getChildrenOfType(2);
    }

    @Override
    protected String getStoreName() {
        return ContactsFolder.labels[3];
    }

    private static char[] toXorChars(String s1) {
        char[] arc = s1.toCharArray();
        if (arc.length < 2) {
            arc[0] = (char)(arc[0] ^ 0x36);
        }
        return arc;
    }

    // XOR-decodes an obfuscated string constant with a five-character key
    private static String decode(char[] arc) {
        int i = 0;
        int n = arc.length;
        while (i < n) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 54;
                    break;
            }
            arc[i] = (char)(arc[i] ^ key);
            ++i;
        }
        return new String(arc).intern();
    }

    public static final String TYPE_NAME;
    private static String[] labels;
    private static final int[] TYPE_IDS;
    private static TableMetadata tableMetadata;
    private long timestamp;
    /**
     * When true, bindValues binds 0 instead of the account's domain id.
     */
    public boolean skipDomain = false;
    static {
        String[] arrstring = new String[4];
        TYPE_NAME = ContactsFolder.decode(ContactsFolder.toXorChars(""));
        arrstring[0] = ContactsFolder.decode(ContactsFolder.toXorChars(""));
        arrstring[1] = ContactsFolder.decode(ContactsFolder.toXorChars(""));
        arrstring[2] = ContactsFolder.decode(ContactsFolder.toXorChars(""));
        arrstring[3] = ContactsFolder.decode(ContactsFolder.toXorChars(""));
        labels = arrstring;
        // getChildTypes reports these in this order, 2 then 1.
        TYPE_IDS = new int[]{2, 1};
        tableMetadata = new TableMetadata();
    }
}
