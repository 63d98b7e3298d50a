/*
 * A Datum of type 15, stored in USER_PREFERENCES, that carries one preference value taken from a
 * ConfigNode. createView rebuilds a ConfigNode from the record's name, value and id.
 * writeExtraFields writes the value after the base fields, checkIdMatches reads it back at that
 * same position, and it is declared under the field name pvalue, so all three must keep the same
 * order.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.ConfigNode;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;

/**
 * A User Preference domain object.
 * 
 * @see TableInfo
 */
public class UserPreference
  extends Datum
{
/**
 * This public constant is also what getTableName2 returns.
 */
public static final String TABLE = "USER_PREFERENCES";
  private static TableInfo definition = new TableInfo();
  private String value;

  public UserPreference(UserAccount userAccount, ConfigNode configNode)
    throws Exception
  {
    super(configNode, userAccount);
    setValue(configNode.getValue());
  }
  
  protected int getType()
  {
    return 15;
  }

  public String getTableName2()
  {
    return TABLE;
  }

  protected TableInfo getMetadata()
  {
    return definition;
  }

  public void setValue(String value)
  {
    this.value = value;
    // Each call marks the record modified, including the call the converting constructor makes.
    markModified();
  }

  public String getValue()
  {
    // checkSession runs before the value is returned, and createView reads the value through this
    // getter, so it gets the same check.
    checkSession();
    return value;
  }



  public UserPreference()
  {
    super();
  }

  protected void writeExtraFields(PersistentWriter persistentWriter)
    throws Exception
  {
    super.writeExtraFields(persistentWriter);
    persistentWriter.writeString(value);
  }

  protected void checkIdMatches(PersistentReader persistentReader)
    throws Exception
  {
    super.checkIdMatches(persistentReader);
    value = persistentReader.readString();
  }

  protected void declareIdField(FieldNameVisitor fieldNameVisitor)
  {
    super.declareIdField(fieldNameVisitor);
    fieldNameVisitor.addFieldName("pvalue");
  }

  public TreeNode createView(UserAccount userAccount, ServerContext serverContext) throws Exception {
    TreeNode view = new ConfigNode(getName(), getValue());
    view.setNodeId(getId());
    return view;
  }

}
