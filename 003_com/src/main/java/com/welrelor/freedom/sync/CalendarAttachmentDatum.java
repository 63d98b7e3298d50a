/*
 * Stores a calendar attachment of a message and converts it between the stored record, an
 * iCalendar file and a calendar item, keeping the calendar method in the inherited contentId
 * field. save writes the attachment's content to a file under a temporary path. If there is no
 * content, or MailFolder.loopGuard is set, save instead opens the linked calendar item, turns it
 * into an event and exports that through ICalendarEventCodec. loadFromFile does the reverse: it
 * parses the stored file into an event in the user's time zone, wraps it in a CalendarTodo, runs
 * the calendar service's pre-save steps and records the event's method. toAttachment, getKind and
 * getHeaders pass the method and name on to the message layer.
 */
package com.welrelor.freedom.sync;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.ICalendarEventCodec;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.VCalendarAttachment;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.MessageAttachment;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.StringUtils;
import com.welrelor.util.ThreadLocalMap;
import com.welrelor.util.WrappedException2;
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

public class CalendarAttachmentDatum extends MessageAttachment {
   /**
    * Text constants used by the methods below, each built once at class load by passing it through
    * toChars and then decode; the methods refer to them only by index.
    */
   private static String[] literals = new String[]{decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

   @Override
   protected int schemaVersion() {
      return 3;
   }

   /**
    * ensureLoaded runs first so that a lazily loaded record returns its stored method rather than
    * an unset field.
    */
   public String getMethod() {
      this.ensureLoaded();
      return this.contentId;
   }

   /**
    * Marking the record dirty makes the new method part of the next persist; the constructor below
    * and loadFromFile both rely on this.
    */
   public void setMethod(String method) {
      this.contentId = method;
      this.markDirty();
   }

   public CalendarAttachmentDatum() {
   }

   public CalendarAttachmentDatum(VCalendarAttachment vattach, UserAccount user) throws Exception {
      super(vattach, user);
      this.setMethod(vattach.method);
   }

   public CalendarAttachmentDatum(String kind, String encoding, UserAccount user) throws Exception {
      super(kind, encoding, user);
   }

   @Override
   public void save(UserAccount user, ServerContext server, String name) throws Exception {
      String content = this.getContentAsString();
      // The temp path joins the given name, this record's id and a fixed suffix, so each
      // attachment id gets its own file; getKind reuses the same suffix.
      String tempPath = name + "" + this.getId() + literals[12];
      this.setTempPath(tempPath);
      // Existing content is written as is, and when loopGuard is false the size is read back from
      // the file and the method ends; otherwise the code falls through and regenerates the file
      // from the calendar item, overwriting that path.
      if (content != null) {
         server.getFileStore().writeContent(user, content, tempPath);
         if (!MailFolder.loopGuard) {
            this.setSize(server.getFileStore().getLength(this.getFolder(), tempPath));
            return;
         }
      }

      // A null item means there is nothing to export, so save fails with a FreedomException that
      // names the attachment.
      CalendarTodo todo = (CalendarTodo)this.openRange(user, 8, 10, 1);
      if (todo == null) {
         throw new FreedomException(literals[9], new Object[]{this.getAttachmentName()});
      } else {
         CalendarEventDatum evt = (CalendarEventDatum)todo.createDatum(user, server);
         evt.method = this.getMethod();
         // For two particular method values the event's reminder delta is cleared to 0 before
         // export.
         if (evt.method.equals(literals[4]) || evt.method.equals(literals[10])) {
            evt.setReminderDelta(0L);
         }

         List attendeeAddresses = null;
         // Only for this one method value is the export limited to a list of addresses: the user's
         // own attendee address, added only when it is also a key in the attendee map, and the
         // organizer's address if there is one; for every other method the list stays null.
         if (evt.method.equals(literals[10])) {
            attendeeAddresses = new ArrayList();
            Map attendees = evt.getAttendees();
            CalendarService calendarService = CalendarService.instance;
            String uid = calendarService.getAttendeeAddressForUser(user, attendees);
            if (uid != null) {
               VAttendee local = (VAttendee)attendees.get(uid);
               if (local != null) {
                  attendeeAddresses.add(uid);
               }
            }

            VAttendee organizer = evt.getOrganizer();
            if (organizer != null) {
               attendeeAddresses.add(organizer.getAddress());
            }
         }

         CalendarService calendarService = CalendarService.instance;
         TimeZone actualTz = calendarService.getTimeZone(user.getUserKey());
         String prodId = UserPreferenceService.instance.getUserPreference(user.getUserKey(), literals[8], literals[3]);
         // outlookOnly is true only when the user's product-id preference is present and matches
         // the fixed value, ignoring case.
         boolean outlookOnly = prodId != null && prodId.equalsIgnoreCase(literals[14]);
         // The runtime property defaults to true; when set, a thread-local flag is present during
         // the export, and the finally block removes it even if the export throws, so it does not
         // carry over to later work on the same thread.
         boolean stripTj = RuntimeState.getService().getTypedProperties().getBoolean(literals[11], true);
         if (stripTj) {
            ThreadLocalMap.putValue(literals[6], Boolean.TRUE);
         }

         String data;
         try {
            data = ICalendarEventCodec.exportEventFiltered(user.getUserKey(), evt, actualTz, literals[13], attendeeAddresses, outlookOnly, null);
         } finally {
            if (stripTj) {
               ThreadLocalMap.discard(literals[6]);
            }

         }

         // The exported text is followed by a fixed trailer and written with the same charset
         // literal that getHeaders declares; the size is read only after close so it covers the
         // whole file.
         Writer writer = server.getFileStore().openWriter(this.getFolder(), tempPath, literals[5]);
         writer.write(data);
         writer.write(literals[7]);
         writer.close();
         this.setSize(server.getFileStore().getLength(this.getFolder(), tempPath));
      }
   }

   @Override
   public Item open(UserAccount user, ServerContext server) throws Exception {
      return this.loadFromFile(user, server, (File)null);
   }

   /**
    * open passes a null source; readContent turns the given source into the path inside this
    * attachment's folder, and the time zone comes from a service call keyed on the user key.
    */
   public Item loadFromFile(UserAccount user, ServerContext server, File source) throws Exception {
      Reader reader = null;

      try {
         reader = server.getFileStore().openReader(this.getFolder(), this.readContent(source), this.getCharset());
         TimeZone tz = (TimeZone)RuntimeState.getService().invokeWithArg(literals[2], literals[1], user.getUserKey());
         CalendarEventDatum vevent;
         // At log level 2 the whole file is read into a string so it can be both logged and
         // parsed; the event is then parsed from that string copy.
         if (server.getLogger().isLevelEnabled(2)) {
            // The content is read into memory first so it can be logged
            String debugStr = StringUtils.readAll(reader);
            server.getLogger().log(2, literals[0] + debugStr);
            vevent = ICalendarEventCodec.parseEvent(new StringReader(debugStr), tz);
            if (MailFolder.loopGuard) {
               vevent = ICalendarEventCodec.parseEvent(reader, tz);
            }
         } else {
            vevent = ICalendarEventCodec.parseEvent(reader, tz);
         }

         // The explicit close handles the normal path, and closeQuietly in finally covers the path
         // where parsing throws.
         reader.close();
         // The user is passed as both of the first two constructor arguments; preSaveOperations
         // runs before the item is returned, and setMethod copies the parsed method onto this
         // attachment, marking it dirty.
         CalendarTodo todo = new CalendarTodo(user, user, server, vevent, false);
         CalendarService calendarService = CalendarService.instance;
         calendarService.preSaveOperations(user, todo, vevent);
         this.setMethod(vevent.method);
         return todo;
      } finally {
         StreamUtils.closeQuietly(reader);
      }
   }

   @Override
   public Attachment toAttachment() throws Exception {
      // The lowercased attachment name goes through extractFileName and the result becomes the
      // third argument of the new VCalendarAttachment.
      String ext = CommonUtil.extractFileName(this.getAttachmentName().toLowerCase());
      VCalendarAttachment vatt = new VCalendarAttachment(this.getId(), this.getAttachmentName(), ext);
      vatt.method = this.getMethod();
      return vatt;
   }

   @Override
   public String getKind() {
      return this.getAttachmentName() + literals[12];
   }

   @Override
   public Map getHeaders(String containingId) {
      try {
         Map headers = new HashMap();
         // Builds a single header whose value is a content type carrying the method and the same
         // charset literal used when writing the file; a parsing error is rethrown inside
         // WrappedException2 because this override declares no checked exceptions.
         ContentType contentType = new ContentType(literals[15]);
         contentType.setParameter(literals[16], this.getMethod());
         contentType.setParameter(literals[18], literals[5]);
         String ctype = contentType.toString();
         headers.put(literals[17], ctype);
         return headers;
      } catch (Exception e) {
         throw new WrappedException2(e);
      }
   }

   @Override
   public boolean isSaveable() {
      return false;
   }

   /**
    * For a one-character input the character is first XORed with 80; longer inputs are passed on
    * unchanged.
    */
   private static char[] toChars(String s) {
      char[] dbg = s.toCharArray();
      if (dbg.length < 2) {
         dbg[0] ^= 80;
      }

      return dbg;
   }

   // Reverses the XOR mask applied to the string literals
   private static String decode(char[] array) {
      int length = array.length;

      for(int index = 0; length > index; ++index) {
         char[] target = array;
         int position = index;
         char current = array[index];
         char key;
         // The key cycles through five values by position; for example, index 7 gives 7 % 5 = 2
         // and uses key 68, and the result is interned so that equal strings share one instance.
         switch(index % 5) {
         case 0:
            key = 89;
            break;
         case 1:
            key = 71;
            break;
         case 2:
            key = 68;
            break;
         case 3:
            key = 26;
            break;
         default:
            key = 80;
         }

         target[position] = (char)(current ^ key);
      }

      return (new String(array)).intern();
   }
}
