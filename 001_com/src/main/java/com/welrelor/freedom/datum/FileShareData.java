/*
 * Stores a file share: a SharedDatum of kind "file" that adds a virtual path and a URL, persisted
 * after the superclass fields under the FILESHAREDATA type name. resolveVpath runs the inherited
 * access check before returning the path. The field-name, read and write hooks all list vpath and
 * then url in the same order.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;

public class FileShareData extends SharedDatum {

    public static final String TYPE_NAME = "FILESHAREDATA";

    public static final String KIND = "file";

    public static final int FLAG_4 = 4;

    public static final int FLAG_2 = 2;

    public static final int FLAG_1 = 1;

    private static TableInfo tableInfo = new TableInfo();

    private String url;

    private String vpath;

    /**
     * The path is returned only after checkAccess returns normally for ua, root and PERM.
     */
    public String resolveVpath ( UserAccount ua, String root, int PERM ) throws Exception {
        this.checkAccess(ua, root, PERM);
        return vpath;
    }

    public FileShareData(final UserAccount user, ShareEntry entry, final String vpath, final String url) throws Exception {
        super(user, entry, KIND );
        this.setVpath(vpath);
        this.setUrl(url);
    }

    FileShareData() {

    }

    private void setUrl(final String url) {
        this.url = url;
        this.markModified();
    }

    public void setVpath(final String vpath) {
        this.vpath = vpath;
        this.markModified();
    }

    public String getUrl() {
        checkSession();

        return url;
    }

    public String getVpath() {
        checkSession();

        return vpath;
    }

    protected int getType() {
        return 2;
    }

    public String getTableName2() {
        return TYPE_NAME;
    }

    protected TableInfo getMetadata() {
        return tableInfo;
    }

    /**
     * Declares the fields.
     *
     * @param fieldNameVisitor the {@link FieldNameVisitor} collecting the field names
     */
    protected void declareIdField(final FieldNameVisitor fieldNameVisitor) {
        super.declareIdField( fieldNameVisitor );

        fieldNameVisitor.addFieldName("vpath");
        fieldNameVisitor.addFieldName("url");
    }


    /**
     * Reads vpath and then url, the same order the field-name hook and writeExtraFields use.
     */
    protected void checkIdMatches( PersistentReader reader ) throws Exception {
        super.checkIdMatches(reader);

        vpath = reader.readString();
        url = reader.readString();
    }
    protected void writeExtraFields(PersistentWriter persistentWriter) throws Exception {
        super.writeExtraFields(persistentWriter);

        persistentWriter.writeString(vpath);
        persistentWriter.writeString(url);

    }



}
