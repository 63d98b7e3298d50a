/*
 * Attachment part for a calendar event, which keeps the event's method in the inherited checksum
 * field and converts between a stored calendar file and an event item. saveTo either renames an
 * existing local file into place or rebuilds the event from the item returned by requireItem,
 * writes it through ICalConverter and records the file size. loadDatumFrom reads the file back,
 * parses it in the user's time zone, wraps it in a Settings item and refreshes the method from the
 * parsed event. toAttachment and getHeaders pass the method on, the latter as a ContentType
 * parameter. Setters flag changes through requestUpdate, and getters call ensureLoaded first.
 */
package com.welrelor.freedom.query;

import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.VCalendarAttachment;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.ICalConverter;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.IOUtils;
import com.welrelor.util.TextUtils;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.versit.VAttendee;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

public class CalendarAttachmentHandler extends AttachmentPart {

  /**
   * Fixed code for this part kind; the contact and file handlers return 1 and 2.
   */
  protected int getTypeCode() {
    return 3;
  }

  /**
   * The method is held in the inherited checksum field; ensureLoaded runs first so a lazily loaded
   * record returns its stored value rather than an unset one.
   */
  public String getMethod() {
    ensureLoaded();
    return checksum;
  }

  public void setMethod(String s) {
    checksum = s;
    requestUpdate();
  }

  public CalendarAttachmentHandler() {
  }

  /**
   * The base constructor runs first, then the method is copied from the transfer object so it
   * travels with the part.
   */
  public CalendarAttachmentHandler(VCalendarAttachment vcalendarattachment,
      UserAccount useraccount) throws Exception {
    super(vcalendarattachment, useraccount);
    setMethod(vcalendarattachment.method);
  }

  public CalendarAttachmentHandler(String name, String file,
      UserAccount useraccount) throws Exception {
    super(name, file, useraccount);
  }

  public void saveTo(UserAccount useraccount, ServerContext servercontext,
      String path) throws Exception {
    // A non-null local path means a file already exists and only has to be renamed into place.
    String fileRef = getLocalPath();
    // The stored path is the target path, the key and the strings[0] suffix; it is set before
    // branching so both branches record the same path.
    String storedPath = (new StringBuffer()).append(path).append("").append(getKey()).append(strings[0]).toString();
    setStoredPath(storedPath);
    if (fileRef != null) {
      servercontext.getFileSystem().rename(useraccount, fileRef, storedPath);
      // Unless Config.fallThrough is set, the renamed file is final and only its size is recorded.
      if (!Config.fallThrough) {
        setSize(servercontext.getFileSystem().getSize2(getContext(), storedPath));
        return;
      }
    }
    // Otherwise the event is regenerated from the item returned by requireItem; a null result
    // raises FreedomException with the part name as its message argument.
    Settings calendartask = (Settings) requireItem(useraccount, 8, 10, 1);
    if (calendartask == null) {
      throw new FreedomException(strings[2], new Object[] {
        getName()
          });
    }
    CalendarEventDatum calendareventdatum = (CalendarEventDatum) calendartask.buildDatum(useraccount,
        servercontext);
    calendareventdatum.method = getMethod();
    // Events whose method is strings[6] or strings[5] are written with a reminder delta of 0.
    if (calendareventdatum.method.equals(strings[6])
        || calendareventdatum.method.equals(strings[5])) {
      calendareventdatum.setReminderDelta(0L);
    }
    // The list stays null except for method strings[5]. It then collects the user's own attendee
    // address, only if that address is a key in the attendee map, followed by the organizer's
    // address, and is passed to writeEventWithOptions.
    List vector = null;
    if (calendareventdatum.method.equals(strings[5])) {
      vector = new ArrayList();
      Map map = calendareventdatum.getAttendees();
      String attendeeAddress = CalendarSearcher.instance.getAttendeeAddressForUser(useraccount,
          map);
      if (attendeeAddress != null && (VAttendee) map.get(attendeeAddress) != null) {
        vector.add(attendeeAddress);
      }
      VAttendee vattendee = calendareventdatum.getOrganizer();
      if (vattendee != null) {
        vector.add(vattendee.getAddress());
      }
    }
    CalendarSearcher searcher = CalendarSearcher.instance;
    TimeZone timezone = CalendarSearcher.getTimeZone(useraccount.getUserKey());
    String preference = PreferenceService.instance.getUserPreference(useraccount.getUserKey(),
        strings[4], strings[3]);
    // A missing preference gives false; only a case-insensitive match with strings[7] gives true.
    boolean flag = preference != null
        && preference.equalsIgnoreCase(strings[7]);
    String eventText = ICalConverter.writeEventWithOptions(
        useraccount.getUserKey(), calendareventdatum, timezone,
        strings[1], vector, flag);
    Writer writer = servercontext.getFileSystem().openWriter(getContext(),
        storedPath);
    writer.write(eventText);
    writer.close();
    // The size is read after the writer is closed so it counts the whole written text.
    setSize(servercontext.getFileSystem().getSize2(getContext(), storedPath));
  }

  public TreeItem open(UserAccount useraccount, ServerContext servercontext)
      throws Exception {
    // Opening is loading with no base directory; resolveLocalPath receives null.
    return loadDatumFrom(useraccount, servercontext, (File) null);
  }

  public TreeItem loadDatumFrom(UserAccount useraccount,
      final ServerContext context, final File baseDir) throws Exception {
    Reader reader = null;
    try {
      String fileRef = resolveLocalPath(baseDir);
      reader = context.getFileSystem().openReaderAt(getContext(), fileRef,
          getCharset());
      TimeZone timezone = (TimeZone) RuntimeContext.getContext().getUserSetting(strings[10],
          strings[9], useraccount.getUserKey());
      CalendarEventDatum calendareventdatum;
      // With level 2 logging on, the whole text is read into memory once so it can be logged and
      // then parsed from a StringReader, because the original reader has been consumed by then.
      if (context.getRegistry().isLoggable(2)) {
        final String vcal = TextUtils.readAll(reader);
        context.getRegistry().log(2,
            (new StringBuffer()).append(strings[8]).append(vcal).toString());
        calendareventdatum = ICalConverter.parseEvent(
            new StringReader(vcal), timezone);
        if (Config.fallThrough) {
          calendareventdatum = ICalConverter.parseEvent(reader, timezone);
        }
      } else {
        calendareventdatum = ICalConverter.parseEvent(reader, timezone);
      }
      // The explicit close covers the normal path; closeQuietly in finally covers exceptions and a
      // reader that was never opened.
      reader.close();
      Settings calendartask = new Settings(useraccount, useraccount,
          context, calendareventdatum, false);
      // The method is refreshed from the parsed file so getMethod matches the content that was
      // just loaded.
      setMethod(calendareventdatum.method);
      return calendartask;
    } finally {
      IOUtils.closeQuietly(reader);
    }
  }

  public Attachment toAttachment() throws Exception {
    // The file name is extracted from the lowercased part name, so the attachment carries a
    // lowercase file name.
    String s = CommonUtil.extractFileName(getName().toLowerCase());
    VCalendarAttachment vcalendarattachment = new VCalendarAttachment(
        getKey(), getName(), s);
    vcalendarattachment.method = getMethod();
    return vcalendarattachment;
  }

  public String getKind() {
    // Uses the same strings[0] suffix that saveTo appends to the stored path.
    return (new StringBuffer()).append(getName()).append(strings[0]).toString();
  }

  /**
   * Returns a one-entry map whose value is the strings[12] content type with parameter strings[11]
   * set to the method; any failure, including a content type that cannot be parsed, is rethrown
   * unchecked as WrappedThrowable.
   */
  public Map getHeaders(final String encoding) {
    try {
      HashMap hashmap = new HashMap();
      MimeUtility.encodeText(getKind(), encoding, null);
      ContentType contenttype = new ContentType(strings[12]);
      contenttype.setParameter(strings[11], getMethod());
      String s2 = contenttype.toString();
      hashmap.put(strings[13], s2);
      return hashmap;
    } catch (Exception exception) {
      throw new WrappedThrowable(exception);
    }
  }

  public boolean isAvailable() {
    return false;
  }

  // Reverses the position-keyed XOR applied to embedded strings.
  private static String decode(char[] xored) {

    int mod;
    for (int length = xored.length, i = 0; length > i; i++) {
      xored[i] = (char) (xored[i] ^ (((mod = i % 5) == 0) ? 91
          : ((mod == 1) ? 58 : ((mod == 2) ? 127
          : ((mod == 3) ? 49 : 37)))));
    }
    return new String(xored).intern();
  }

  private static char[] toXorChars(String s) {
    final char[] cs = s.toCharArray();
    if (cs.length < 2) {
      cs[0] = (char) (cs[0] ^ 37);
    }
    return cs;
  }

  private static String[] strings = {
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")),
      decode(toXorChars("")) };

}
