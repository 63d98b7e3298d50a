/*
 * Converts one contact between its stored contact record and vCard text for a sync data element.
 * readContent exports the datum through VcardParser and writes the component with LineWriter into
 * a byte array. writeContent reads one component back, then either creates a new contact through
 * one RuntimeContext invoke call, passing a value taken from the store or the folder version
 * table, or updates the existing datum through a second invoke call. The object each invoke
 * returns becomes the datum.
 */
package com.welrelor.freedom.folder;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.util.LogFacade;
import com.welrelor.util.AbstractLogger;
import com.welrelor.versit.ContentLineReader;
import com.welrelor.versit.LineWriter;
import com.welrelor.versit.VersitContactBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ContactSync extends AbstractDataElement {
  
  ContactSync(BaseDataFolder2 config) {
    super(config);
  }
  
  ContactSync(ContactDatum item, BaseDataFolder2 root) {
    super(item, root);
  }
  
  protected byte[] readContent() throws Exception {
    VersitContactBuilder cc = VcardParser.exportCard(
        (ContactDatum) getDatum(),
        ConnectionManager.getHandler().forUser(getDataStore().authenticate()),
        RuntimeContext.getContext());
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Bytes are encoded with the platform default charset, and the log text below decodes with the
    // same default.
    OutputStreamWriter fw = new OutputStreamWriter(baos);
    LineWriter ncw = new LineWriter(fw);
    ncw.writeComponent(cc);
    byte[] content = baos.toByteArray();
    if (AbstractLogger.getInstance().isLoggable(154)) {
      String str = new String(content);
      AbstractLogger.getInstance().logMessage(
          154, strings[6] + str);
    }
    return content;
  }
  
  protected void writeContent(byte[] content) throws Exception {
    int action = BaseDataFolder.breakFlag;
    if (AbstractLogger.getInstance().isLoggable(154)) {
      String str = new String(content);
      AbstractLogger.getInstance().logMessage(
          154, strings[2] + str);
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(content);
    InputStreamReader fileReader = new InputStreamReader(bais);
    ContentLineReader ncr = new ContentLineReader(fileReader);
    // Only the first component in the content is read.
    VersitContactBuilder cc = (VersitContactBuilder) ncr.readComponent();
    ContactDatum contact = (ContactDatum) getDatum();
    // With no datum yet the contact is new: it is filled from the card, created with a flags value
    // and stored as the datum. With breakFlag at 0 the method returns here; otherwise it goes on
    // to run the update path on the contact just created.
    if (contact == null) {
      ContactDatum newContact = new ContactDatum();
      VcardParser.readCard(cc, newContact);

      BaseDataFolder folder = (BaseDataFolder) getDataFolderConnection().getDataFolder();
      FreedomDataStore store = getDataStore();
      long[] updatedVersions;
      long flags = 0L;
      // A dirty folder takes the last entry of store.defaultPath; otherwise, or with a nonzero
      // breakFlag, the last entry of the first version-table row is used, so {4, 11} gives 11.
      if (folder.isDirty()) {
        flags = store.defaultPath[store.defaultPath.length - 1];
        if (action != 0) {
          updatedVersions = folder.getVersionTable()[0];
          flags = updatedVersions[updatedVersions.length - 1];
        }
      } else {
        updatedVersions = folder.getVersionTable()[0];
        flags = updatedVersions[updatedVersions.length - 1];
      }
      contact = (ContactDatum) RuntimeContext.getContext().invoke(
          strings[1], strings[3], getDataStore().authenticate(),
          newContact, new Long(flags));
      LogFacade.log(154, strings[5] + contact.getId());
      setDatum(contact);
      if (action == 0)
        return; 
    } 
    // The update passes the element id as a Long parsed from getId(), so a non-numeric id makes
    // the Long constructor throw NumberFormatException.
    VcardParser.readCard(cc, contact);
    contact = (ContactDatum) RuntimeContext.getContext().invoke(
        strings[1], strings[0],
        getDataStore().authenticate(), getDatum(), new Long(getId()));
    LogFacade.log(154, strings[4] + contact.getId());
    setDatum(contact);
  }

  /**
   * XORs each char in place with a mask picked by its position modulo 5 and returns the interned
   * string.
   */
  private static String unscramble(char[] input) {
    int msk = 0;
    int len = input.length;
    for (int i = 0; i < len; i++) {
      switch (i % 5) {
        case 0: msk = 0x6e; break;
        case 1: msk = 0x76; break;
        case 2: msk = 0x3c; break;
        case 3: msk = 0x24; break;
        default: msk = 0x39;
      }
      input[i] = (char) (input[i] ^ msk);
    }
    return new String(input).intern();
  }

  /**
   * Returns the chars of str, XORing the only char with 0x39 when str is one char long.
   */
  private static char[] toScrambled(String str) {
    char[] charArr = str.toCharArray();
    if (charArr.length < 2) charArr[0] ^= 0x39;
    return charArr;
  }
  
  private static String[] strings = new String[] {
    unscramble(toScrambled("")), // 0
    unscramble(toScrambled("")), // 1
    unscramble(toScrambled("")), // 2
    unscramble(toScrambled("")), // 3
    unscramble(toScrambled("")), // 4
    unscramble(toScrambled("")), // 5
    unscramble(toScrambled("")) // 6
  };

}
