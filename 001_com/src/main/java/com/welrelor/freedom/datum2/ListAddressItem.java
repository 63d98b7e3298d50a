/*
 * A Datum of type 21, stored in WLISTADDRESS, that holds one address string taken from a
 * WhiteListEntry's list name. writeExtraFields writes the address after the base fields,
 * checkIdMatches reads it back at that same position, and declareIdField names it address, so all
 * three must stay in step. createView turns the stored address back into a WhiteListEntry that
 * carries the record id.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.WhiteListEntry;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;

/**
 * A list address item value object.
 * 
 * @see Datum
 *
 */
public class ListAddressItem
  extends Datum
{
  /**
   * One definition is shared by every instance and is what getMetadata returns.
   */
  private static TableInfo definition = new TableInfo();
  private String address;

  public ListAddressItem(WhiteListEntry myWL, UserAccount userAccount)
    throws Exception
  {
    super(myWL, userAccount);
    setAddress(myWL.getListName());
  }
  
  protected int getType()
  {
    return 21;
  }

  public String getTableName2()
  {
    return "WLISTADDRESS";
  }

  protected TableInfo getMetadata()
  {
    return definition;
  }

  public void setAddress(String address)
  {
    this.address = address;
    // The record is marked modified on every call, including the call the converting constructor
    // makes.
    markModified();
  }

  public String getAddress()
  {
    // checkSession runs before the field is returned, and createView reads the address through
    // this getter, so it gets the same check.
    checkSession();
    return address;
  }



  public ListAddressItem()
  {
    super();
  }

  protected void writeExtraFields(PersistentWriter persistentWriter)
    throws Exception
  {
    super.writeExtraFields(persistentWriter);
    persistentWriter.writeString(address);
  }

  protected void checkIdMatches(PersistentReader persistentReader)
    throws Exception
  {
    super.checkIdMatches(persistentReader);
    address = persistentReader.readString();
  }

  protected void declareIdField(FieldNameVisitor fieldNameVisitor)
  {
    super.declareIdField(fieldNameVisitor);
    fieldNameVisitor.addFieldName("address");
  }

  public TreeNode createView(UserAccount userAccount,
      ServerContext serverContext)
    throws Exception
  {
    TreeNode result = new WhiteListEntry(getAddress());
    result.setNodeId(getId());
    return result;
  }

}
