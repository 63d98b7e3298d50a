/*
 * Converts contacts between ContactDatum objects and vCard bytes for AbstractDataElement.
 * loadContent builds a VCardComponent from the current datum and a template fetched for the
 * authenticated session, then writes it to a byte buffer. storeContent reads one component from
 * the incoming bytes. With no current datum it fills a new one and creates it under a chosen
 * parent; otherwise it fills the current datum in place and updates it. Both paths use named
 * invocations on the runtime service, and the returned datum is recorded with setDatum.
 */
package com.welrelor.freedom.element;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.VCardMapper;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.versit.LineWriter;
import com.welrelor.versit.VCardComponent;
import com.welrelor.versit.ContentLineReader;
import com.welrelor.versit.VersitObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ContactElement extends AbstractDataElement
{
    ContactElement(FolderConnection aFolderConnection)
    {
        super(aFolderConnection);
    }

    ContactElement(ContactDatum aDatum, FolderConnection aFolderConnection)
    {
        super(aDatum, aFolderConnection);
    }

    protected byte[] loadContent() throws Exception
    {
        ContactDatum contactDatum = (ContactDatum)this.getDatum();

        VCardComponent rootComponent = VCardMapper.toCard(contactDatum,
            DatabaseManager.getHandler().getTemplate(this.getStoreConnection().authenticate()),
            RuntimeState.getService());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // No charset is given, so the platform default is used; storeContent also reads with the
        // default charset, which keeps the bytes consistent on the same platform.
        OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
        LineWriter componentWriter = new LineWriter(streamWriter);

        componentWriter.writeComponent(rootComponent);

        byte[] contentData = outputStream.toByteArray();

        // The level check avoids building the log string when level 154 is off.
        if (AbstractLogger.getInstance().isLoggable(154))
        {
            String calendarData = new String(contentData);
            AbstractLogger.getInstance().logLevel(154, strings [0] + calendarData);
        }

        return contentData;
    }

    protected void storeContent(byte[] aData) throws Exception
    {
        if (AbstractLogger.getInstance().isLoggable(154))
        {
            String calendarData = new String(aData);
            AbstractLogger.getInstance().logLevel(154, strings [5] + calendarData);
        }

        InputStream inputStream = new ByteArrayInputStream(aData);
        InputStreamReader streamReader = new InputStreamReader(inputStream);
        ContentLineReader versitReader = new ContentLineReader(streamReader);
        // Only the first component in the data is read; any further components are ignored.
        VersitObject dataComponent = versitReader.readComponent();

        ContactDatum currentDatum = (ContactDatum)this.getDatum();

        // A null datum means the element has never been stored, so this branch creates a new
        // contact.
        if (currentDatum == null)
        {
            ContactDatum newDatum = new ContactDatum();
            VCardMapper.fillDatum(dataComponent, newDatum);

            BaseFolder contactsFolder = (BaseFolder) this.getDataFolderConnection().getDataFolder();
            FreedomDataStore storeConnection = this.getStoreConnection();
            long newParent;

            // A dirty folder uses the last entry of the store's defaultPath; otherwise the parent
            // is the last id of the folder's first id group, so {5, 9} gives 9.
            if (contactsFolder.isDirty())
            {
                newParent = storeConnection.defaultPath [storeConnection.defaultPath.length - 1];
            }
            else
            {
                long [] idGroup = contactsFolder.getIdGroups() [0];
                newParent = idGroup [idGroup.length - 1];
            }

            // The service call receives the session, the filled datum and the parent id boxed as a
            // Long, and returns the datum that is stored next as the element's datum and id.
            newDatum = (ContactDatum)RuntimeState.getService().invokeWithThreeArgs(strings [3], 
                strings [4], this.getStoreConnection().authenticate(), newDatum, new Long(newParent));

            Log.logLevel(154, strings [1] + newDatum.getId());

            this.setDatum(newDatum);
        }
        else
        {
            // The existing datum is changed in place before the update call, so it carries the new
            // values even if that call fails.
            VCardMapper.fillDatum(dataComponent, currentDatum);
            // The element id is converted back to a Long; it was set from a numeric datum id, so
            // the conversion holds for ids produced by setDatum.
            currentDatum = (ContactDatum)RuntimeState.getService().invokeWithThreeArgs(strings [3], 
                strings [2], this.getStoreConnection().authenticate(), this.getDatum(), new Long(this.getId()));

            Log.logLevel(154, strings [6] + currentDatum.getId());

            // setDatum replaces the element id with the id of the datum the service returned.
            this.setDatum(currentDatum);
        }
    }

    private static char [] decodeChars(String anEncodedString)
    {
        char [] encodedChars = anEncodedString.toCharArray();
        if (encodedChars.length < 2)
        {
            encodedChars [0] ^= 79;
        }
        return encodedChars;
    }

    private static String decodeString(char [] decodedChara)
    {
        for (int i = 0; i < decodedChara.length; i++)
        {
            decodedChara [i] ^= decodedKeys [i % 5];
        }
        return new String(decodedChara).intern();
    }

    private static char[] decodedKeys =
        new char []
        {
        108, 24, 79, 49, 79
        };

    private static String [] strings =
        new String []
        {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
        };
}
