/*
 * Attaches a contact as a vCard file: the display name gains a .vcf suffix, openContent parses the
 * stored file into a ContactDatum, and writeContent places the file under a channel path. Writing
 * either reuses an existing stored file or generates a fresh vCard from the contact the attachment
 * refers to.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.BaseAttachment;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.NonDeskContact;
import com.welrelor.freedom.support.VCardConverter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.util.LeveledLogger;
import com.welrelor.versit.VCard;
import com.welrelor.versit.VersitException;
import com.welrelor.versit.VersitObject;
import com.welrelor.versit.VersitReader;
import com.welrelor.versit.VersitWriter;

import java.io.InputStream;
import java.io.OutputStream;

public class VCardAttachment extends BaseAttachment {
    public String getDisplayName(){
        return getName7()+".vcf";
    }
    public Attachment2 getAttachment() throws Exception {
        String n=getName7().toLowerCase();
        // Searches the lowercased name so the suffix is found in any case; "Ann.VCF" gives display
        // name "Ann", and a name without the suffix is kept whole.
        int i=n.lastIndexOf(".vcf");
        String displayName = i==-1?getName7():getName7().substring(0, i);
        return new NonDeskContact(getId(), getName7(), displayName);
    }
    public Datum openContent(UserAccount ua, ServerContext sc) throws Exception{
        ResourceStore rs=sc.getResourceStore();
        InputStream is=rs.openInputStream(getSession2(),getInternalFilePath());
        VersitReader r=new VersitReader(is);
        VersitObject obj;
        try{
            obj=r.parse();
        }catch(VersitException ex){
            // Parse errors are logged at level 0 and replaced by a localized message.
            LeveledLogger.getInstance().log(0, ex);
            throw new LocalizedException("Malformed attachment");
        }finally{
            // The stream is closed whether or not parsing succeeds.
            is.close();
        }
        // A well-formed Versit object of another kind is rejected too.
        if (!(obj instanceof VCard)){
            throw new LocalizedException("The attachment is not a vcard");
        }
        ContactDatum cd=VCardConverter.fromVCard((VCard)obj, ua, sc);
        return cd;
    }    
    
    public void writeContent(UserAccount ua, ServerContext sc, String path) throws Exception{
        String ipath=getInternalFilePath();
        // With path "/p/" and id 42 the new location is "/p/a42.vcf".
        String channelPath=path+"a"+getId()+".vcf";
        // The previous location stays in ipath after the attachment is pointed at the new one.
        setInternalFilePath(channelPath);
        if (ipath!=null){
            // Copy the existing file
            sc.getResourceStore().setPermission(ua, ipath, channelPath);
        }else{
            // Generate from contact
            ContactDatum cd=(ContactDatum)loadItem(ua, 1);
            // The result of loadItem for type 1 is cast to ContactDatum, whose getType also
            // returns 1; a null result becomes a localized error naming the attachment.
            if (cd==null){
                throw new LocalizedException("Contact '{0}' not found", new Object[]{getName7()});
            }
            VCard vCard=VCardConverter.toVCard((Contact)cd.createView(ua, sc), ua, sc);
            OutputStream os=sc.getResourceStore().openOutputStream(getSession2(),channelPath);
            VersitWriter w=new VersitWriter(os);
            w.writeVersitObject(vCard);   
            // Closed before the file's details are read back below.
            w.close();
        }
        setSize(sc.getResourceStore().getLastModified(getSession2(),channelPath));     
    }    
    public VCardAttachment(String name, String path, UserAccount ua) throws Exception {
        super(name, path, ua);
    }    
    public VCardAttachment(NonDeskContact a, UserAccount owner) throws Exception {
        super(a, owner);
    }
    public VCardAttachment(){
    }
    protected int getType() {
        return 1;
    }
    public String getTableName2() {
        return null;
    }
    protected TableInfo getMetadata() {
        return null;
    }    
}
