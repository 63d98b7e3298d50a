/*
 * Carries one contact's name, email and phone numbers as a tree node that can be written to a
 * value stream and rebuilt from one. writeTo appends the seven strings after the base node fields,
 * and the ValueReader constructor reads them back in the same order, so the two lists must stay
 * aligned.
 */
package com.welrelor.freedom.remote;

import com.welrelor.util.text.ValueReader;
import com.welrelor.util.text.ValueWriter;

import java.io.IOException;

public class ContactNode extends TreeNode {

  public String mobilePhone;
  public String fax;
  public String workPhone;
  public String email;
  public String lastName;
  public String middleName;
  public String firstName;
    
  public void writeTo(ValueWriter out) throws IOException {
    super.writeTo(out);
    out.writeString(firstName);
    out.writeString(middleName);
    out.writeString(lastName);
    out.writeString(email);
    out.writeString(workPhone);
    out.writeString(fax);    
    out.writeString(mobilePhone);    
  }

  protected int getType() {
    return TYPE_CONTACT;
  }
  public ContactNode() {
    // The third argument fills the base count field; a new, unsaved contact starts with id 0 and
    // the label "new".
    super(0L,"new", 12);
  }

  public ContactNode(long id,String label,String firstName,
                     String middleName,String lastName,String email,
                     String workPhone,String fax,String mobilePhone,
                     int type) {
    super(id,label, type);
    this.firstName=firstName;
    this.middleName=middleName;
    this.lastName=lastName;
    this.email=email;
    this.workPhone=workPhone;
    this.fax=fax;
    this.mobilePhone=mobilePhone;
  }

  /**
   * Reached through TreeNode.readNode once the type code has been consumed; super(in) reads the
   * children, id, label and count before these fields.
   */
  public ContactNode(ValueReader in) throws Exception {
    super(in);
    firstName=in.readString();
    middleName=in.readString();
    lastName=in.readString();
    email=in.readString();
    workPhone=in.readString();
    fax=in.readString();    
    mobilePhone=in.readString();        
  }
}
