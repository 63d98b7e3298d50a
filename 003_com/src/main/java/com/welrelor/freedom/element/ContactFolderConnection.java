/*
 * Contact-folder connection that turns ContactDatum records into ContactElement instances and
 * reaches the contact service through RuntimeState invoke calls named by its strings table.
 * getLastIds chains the contacts of every id group of the ProfileFolder into one iterator, in
 * group order. loadElement fetches one contact by its numeric id and rejects unknown ids as
 * InvalidElementIDException.
 */
package com.welrelor.freedom.element;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.ArrayIterator;
import com.welrelor.util.ChainedIterator;
import com.welrelor.util.EmptyIterator;

import java.util.Iterator;

class ContactFolderConnection extends FolderConnection
  implements DataFolderConnection
{
  private static String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

  ContactFolderConnection(ProfileFolder elements, String name)
  {
    super(elements, name);
  }

  @Override
  protected DataElement fetchIds()
  {
    // Builds a ContactElement from the connection alone, with no datum supplied.
    return new ContactElement(this);
  }

  @Override
  protected DataElement accepts(Datum datum)
  {
    // The datum must be a ContactDatum; any other type fails the cast with ClassCastException.
    return new ContactElement((ContactDatum)datum, this);
  }

  @Override
  protected void openConnection(String password) throws Exception
  {
    // The password is parsed with new Long, so non-numeric text throws NumberFormatException
    // before the service is invoked.
    RuntimeState.getService().invoke(strings[1], strings[4], getSuffix(), new Long(password));
  }

  @Override
  protected int getIdGroups()
  {
    return 3;
  }

  @Override
  protected DataSetIterator getLastIds() throws Exception
  {
    ProfileFolder fetchIds = (ProfileFolder)getDataFolder();
    long[][] chainingEntries = fetchIds.getIdGroups();

    ContactDatum[][] data = new ContactDatum[chainingEntries.length][];

    Iterator d = null;

    // chain the contacts of every folder path into one iterator
    for (int i = 0; i < chainingEntries.length; i++) {
      // Each group is fetched with a fresh authentication. The first iterator is used directly and
      // later ones are chained behind it, so the output follows the group order.
      data[i] = ((ContactDatum[])RuntimeState.getService().invoke(strings[1], strings[3], closeAll().authenticate(), chainingEntries[i]));
      ArrayIterator aid = new ArrayIterator(data[i]);
      d = d == null ? aid : new ChainedIterator(d, aid);
    }

    // With no id groups, the result is an empty iterator rather than null.
    if (d == null) {
      d = EmptyIterator.getInstance();
    }

    return new FolderConnection.DatumElementIterator(d);
  }

  @Override
  protected DataElement loadElement(String elementID) throws InvalidElementIDException, Exception
  {
    ContactDatum contact = null;
    try {
      // A non-numeric elementID throws NumberFormatException, not InvalidElementIDException. Only
      // a FreedomException from the service is turned into the invalid-id error, with the id
      // appended to its message.
      contact = (ContactDatum)RuntimeState.getService().invoke(strings[1], strings[2], closeAll().authenticate(), new Long(elementID));
    }
    catch (FreedomException e)
    {
      throw new InvalidElementIDException(strings[0] + elementID);
    }

    return accepts(contact);
  }

  private static char[] toChars(String s)
  {
    char[] charArray = s.toCharArray();

    // A one-character input is XORed with 'Q' before decode applies its own position key.
    if (charArray.length < 2)
      charArray[0] = ((char)(charArray[0] ^ 'Q'));
    return charArray;
  }

  // XOR-decodes the encoded string constants
  private static String decode(char[] decodingData) {
    // Same position-cycled XOR as the query class, but with this class's own five keys, so strings
    // from one class cannot be decoded by the other.
    int length = decodingData.length;

    for (int i = 0; i < length; i++) {
      switch (i % 5) {
      case 0:
        decodingData[i] = ((char)(decodingData[i] ^ 'y'));
        break;
      case 1:
        decodingData[i] = ((char)(decodingData[i] ^ '%'));
        break;
      case 2:
        decodingData[i] = ((char)(decodingData[i] ^ 0x3));
        break;
      case 3:
        decodingData[i] = ((char)(decodingData[i] ^ 'C'));
        break;
      case 4:
        decodingData[i] = ((char)(decodingData[i] ^ 'Q'));
      }
    }
    String result = new String(decodingData);

    result = result.intern();
    return result;
  }
}
