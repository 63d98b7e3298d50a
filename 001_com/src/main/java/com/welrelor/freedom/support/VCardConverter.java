/*
 * Converts address-book contacts to and from vCards. toVCard copies a Contact's named attributes
 * into a VCard and embeds the photo it reads from the resource store. fromVCard reads the standard
 * properties back into a Contact, wraps it in a ContactDatum and writes any embedded photo to the
 * resource store as a child item. Custom fields custom1 to custom4 and the username travel as X-
 * properties named by the two constants, so both directions depend on the same names. Parse errors
 * in fromVCard become a LocalizedException.
 */
package com.welrelor.freedom.support;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.datum2.ContactDatum;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.util.LeveledLogger;
import com.welrelor.versit.Property;
import com.welrelor.versit.VCard;

import java.io.InputStream;
import java.io.OutputStream;

public class VCardConverter implements VCardFormat
{
  final static String CUSTOM_PREFIX = "X-WELRELOR-FREEDOM_CUSTOM_";
  final static String USERNAME_PROPERTY = "X-WELRELOR-FREEDOM_USERNAME";

  /**
   * Never returns normally; the int return type only lets a call stand where a value is expected.
   */
  public static int fail(int code)
  {
    throw new FailureException(code);
  }

  public static VCard toVCard(Contact contact,
                              UserAccount user,
                              ServerContext context) throws Exception
  {
    VCard card = new VCard();
    VCard returnCard = card;

    // Prefix and suffix are written as empty strings; only first, middle and last come from the
    // contact.
    returnCard.setName("", contact.getAttribute("first"),
                       contact.getAttribute("middle"),
                       contact.getAttribute("last"),
                       "");

    returnCard.setOrganization(contact.getAttribute("company"),
                               contact.getAttribute("department"));

    returnCard.setHomePhone(contact.getAttribute("phone"));
    returnCard.setWorkPhone(contact.getAttribute("wphone"));
    returnCard.setCellPhone(contact.getAttribute("mobile"));
    returnCard.setWorkFax(contact.getAttribute("fax"));
    returnCard.setPager(contact.getAttribute("pager"));
    returnCard.setHomeFax(contact.getAttribute("hfax"));

    // The first address component is always empty, here and for the work address, and fromVCard
    // starts reading at index 1 to match.
    returnCard.setHomeAddress("", contact.getAttribute("address1"),
                              contact.getAttribute("address2"),
                              contact.getAttribute("city"),
                              contact.getAttribute("state"),
                              contact.getAttribute("postcode"),
                              contact.getAttribute("country"));
    returnCard.setEmail(contact.getAttribute("email"));
    returnCard.setUrl(contact.getAttribute("web"));
    returnCard.setTitle(contact.getAttribute("jobtitle"));

    returnCard.setNote(contact.getAttribute("notes"));
    returnCard.setWorkAddress("", contact.getAttribute("waddress1"),
                              contact.getAttribute("waddress2"),
                              contact.getAttribute("wcity"),
                              contact.getAttribute("wstate"),
                              contact.getAttribute("wpostcode"),
                              contact.getAttribute("wcountry"));

    // Custom fields are written only when set, so fromVCard leaves a missing one unset.
    if (contact.getAttribute("custom1") != null)
    {
      returnCard.setProperty(CUSTOM_PREFIX + "1",
                             contact.getAttribute("custom1"));
    }
    if (contact.getAttribute("custom2") != null)
    {
      returnCard.setProperty(CUSTOM_PREFIX + "2",
                             contact.getAttribute("custom2"));
    }
    if (contact.getAttribute("custom3") != null)
    {
      returnCard.setProperty(CUSTOM_PREFIX + "3",
                             contact.getAttribute("custom3"));
    }
    if (contact.getAttribute("custom4") != null)
    {
      returnCard.setProperty(CUSTOM_PREFIX + "4",
                             contact.getAttribute("custom4"));
    }

    String username = contact.getAttribute("username");
    // username is required: a null value fails on length(), and an empty one adds no username
    // property.
    if (username.length() > 0)
    {
      Property p = new Property(USERNAME_PROPERTY);
      p.addString(username);
      returnCard.addProperty(p);
    }

    // Handle photo
    String photoPath = contact.getSourcePath();
    if (photoPath != null)
    {
      InputStream is = context.getResourceStore().openInputStream(user, photoPath);
      // The stream is read to its end, then closed.
      byte[] imageData;
      try
      {
        imageData = is.readAllBytes();
      }
      finally
      {
        is.close();
      }
      // The photo type is the text after the last '.', compared case-insensitively: 'a/pic.Jpeg'
      // gives JPEG and 'a/pic.png' throws. A path without a '.' uses the whole path as the type.
      String photoType = photoPath.substring(
          photoPath.lastIndexOf('.') + 1);
      if (photoType.equalsIgnoreCase("gif"))
      {
        photoType = "GIF";
      }
      else if (photoType.equalsIgnoreCase("jpg") ||
               photoType.equalsIgnoreCase("jpeg"))
      {
        photoType = "JPEG";
      }
      else
      {
        throw new Exception("Unknown file type for VCard photo: '" + photoType + "'");
      }
      // card and returnCard are the same object, so the photo ends up on the returned card.
      card.setPhoto(photoType, imageData);
    }

    // The full card text is logged at level 2 on every conversion.
    context.getLogger().log(2,
        returnCard.toString());

    return returnCard;
  }

  public static ContactDatum fromVCard(VCard vCard,
                                       UserAccount user,
                                       ServerContext context) throws Exception
  {
    Contact contact = new Contact();

    try
    {
      // N values are ordered last, first, middle. A vCard without N leaves prop null, and the
      // resulting exception ends up as 'Malformed vcard'.
      Property prop = vCard.getProperty("N");
      contact.setAttribute("first", (String) prop.getValue(1));
      contact.setAttribute("middle", (String) prop.getValue(2));
      contact.setAttribute("last", (String) prop.getValue(0));

      // Each lookup from here on is optional: a missing property leaves its attribute unset.
      prop = vCard.findProperty("EMAIL", "INTERNET");
      if (prop != null)
      {
        contact.setAttribute("email", (String) prop.getFirstValue());
      }

      prop = vCard.getProperty("URL");
      if (prop != null)
      {
        contact.setAttribute("web", (String) prop.getFirstValue());
      }

      prop = vCard.findProperty("TEL", "HOME", "VOICE");
      if (prop != null)
      {
        contact.setAttribute("phone", (String) prop.getFirstValue());
      }

      prop = vCard.findProperty("TEL", "WORK", "VOICE");
      if (prop != null)
      {
        contact.setAttribute("wphone", (String) prop.getFirstValue());
      }

      prop = vCard.findProperty("TEL", "WORK", "FAX");
      if (prop != null)
      {
        contact.setAttribute("fax", (String) prop.getFirstValue());
      }

      prop = vCard.findProperty("TEL", "HOME", "FAX");
      if (prop != null)
      {
        contact.setAttribute("hfax", (String) prop.getFirstValue());
      }

      prop = vCard.findProperty("TEL", "CELL", "VOICE");
      if (prop != null)
      {
        contact.setAttribute("mobile", (String) prop.getFirstValue());
      }

      prop = vCard.findProperty("TEL", "PAGER", "VOICE");
      if (prop != null)
      {
        contact.setAttribute("pager", (String) prop.getFirstValue());
      }

      prop = vCard.findProperty("ADR", "HOME");
      if (prop != null)
      {
        // ADR index 0 is skipped, matching the empty first component toVCard writes, and
        // components 1 to 6 fill the six address attributes.
        int index = 1;
        contact.setAttribute("address1", (String) prop.getValue(index++));
        contact.setAttribute("address2", (String) prop.getValue(index++));
        contact.setAttribute("city", (String) prop.getValue(index++));
        contact.setAttribute("state", (String) prop.getValue(index++));
        contact.setAttribute("postcode", (String) prop.getValue(index++));
        contact.setAttribute("country", (String) prop.getValue(index++));
      }

      prop = vCard.findProperty("ADR", "WORK");
      if (prop != null)
      {
        int index = 1;
        contact.setAttribute("waddress1", (String) prop.getValue(index++));
        contact.setAttribute("waddress2", (String) prop.getValue(index++));
        contact.setAttribute("wcity", (String) prop.getValue(index++));
        contact.setAttribute("wstate", (String) prop.getValue(index++));
        contact.setAttribute("wpostcode", (String) prop.getValue(index++));
        contact.setAttribute("wcountry", (String) prop.getValue(index++));
      }

      prop = vCard.getProperty("NOTE");
      if (prop != null)
      {
        contact.setAttribute("notes", (String) prop.getFirstValue());
      }

      prop = vCard.getProperty("ORG");
      if (prop != null)
      {
        // ORG holds the company at index 0 and the department at index 1, as toVCard writes them.
        contact.setAttribute("company", (String) prop.getValue(0));
        contact.setAttribute("department", (String) prop.getValue(1));
      }

      prop = vCard.getProperty("TITLE");
      if (prop != null)
      {
        contact.setAttribute("jobtitle", (String) prop.getFirstValue());
      }

      prop = vCard.getProperty(USERNAME_PROPERTY);
      if (prop != null)
      {
        contact.setAttribute("username", (String) prop.getFirstValue());
      }

      prop = vCard.getProperty(CUSTOM_PREFIX + "1");
      if (prop != null)
      {
        contact.setAttribute("custom1", (String) prop.getFirstValue());
      }

      prop = vCard.getProperty(CUSTOM_PREFIX + "2");
      if (prop != null)
      {
        contact.setAttribute("custom2", (String) prop.getFirstValue());
      }

      prop = vCard.getProperty(CUSTOM_PREFIX + "3");
      if (prop != null)
      {
        contact.setAttribute("custom3", (String) prop.getFirstValue());
      }

      prop = vCard.getProperty(CUSTOM_PREFIX + "4");
      if (prop != null)
      {
        contact.setAttribute("custom4", (String) prop.getFirstValue());
      }
    }
    catch (Exception e)
    {
      // Any exception in the mapping above, including a non-String value failing its cast, is
      // logged at level 0 with the full card and replaced by LocalizedException. The photo
      // handling below is outside that try, so its errors propagate unchanged.
      LeveledLogger.getInstance().log(0,
                              "Could not decode vcard: \n" + vCard.toString(),
                              e);
      throw new LocalizedException("Malformed vcard");
    }

    ContactDatum datum = new ContactDatum(contact, user, user, context);

    Property prop = vCard.getProperty("PHOTO");
    if (prop != null)
    {
      byte[] photoData = (byte[]) prop.getFirstValue();
      // A TYPE parameter value takes precedence; otherwise a bare GIF or JPEG parameter value is
      // accepted. Any other type is skipped without error.
      String photoType = prop.getParameter("TYPE").getValue();
      if (photoType == null)
      {
        if (prop.hasParameterValue("GIF"))
        {
          photoType = "GIF";
        }
        else if (prop.hasParameterValue("JPEG"))
        {
          photoType = "JPEG";
        }
      }

      if (photoType != null)
      {
        String extension = null;
        if (photoType.equalsIgnoreCase("GIF"))
        {
          extension = "gif";
        }
        else if (photoType.equalsIgnoreCase("JPEG"))
        {
          extension = "jpg";
        }

        if (extension != null)
        {
          // The file is named from the datum id: id 42 with JPEG gives '/Cts//ato_42.jpg', which
          // is then registered as a child item named 'photo.jpg'.
          String fileName = "/Cts//ato_" + datum.getId() + "." + extension;
          OutputStream out =
              context.getResourceStore().openOutputStream(user, fileName);
          out.write(photoData);
          out.close();
          datum.getChildren().createItem("photo." + extension,
                                    user,
                                    fileName);
        }
      }
    }

    return datum;
  }

  public static String extractHost(String s)
  {
    int indexOfHost = s.indexOf("//");
    int indexOfEndOfHost = s.indexOf(':', indexOfHost + 2);
    if (indexOfEndOfHost == -1)
    {
      indexOfEndOfHost = s.indexOf('/', indexOfHost + 2);
    }
    if (indexOfEndOfHost == -1)
    {
      indexOfEndOfHost = s.length();
    }
    return s.substring(indexOfHost + 2, indexOfEndOfHost);
  }
}
