package com.welrelor.freedom.services;

import static com.valnorel.start.BehindLicenceCheck.first;
import static com.valnorel.start.BehindLicenceCheck.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;
import com.welrelor.freedom.bootstrap.ServiceRegistry;

/**
 * calendar.do (CalendarController, CalendarService): events added, edited and deleted, a reminder
 * mailed to the owner, and a calendar shared with another user, on the server started behind the
 * licence check.
 */
public class CalendarTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public CalendarTest() throws Exception {
		admin.login("admin", "password");
	}

	private static String calendarId(BehindLicenceCheck.Browser user, String name) throws Exception {
		return id("calendar", "name", name, user.get("/calendar.do?Action=ViewBase"));
	}

	/** Saves an event (item 0 adds one) of calendar from start for minutes; extra pairs are sent too. */
	private static String save(BehindLicenceCheck.Browser user, String calendar, String item, String title, Calendar start,
		int minutes, String... extra) throws Exception {
		Calendar end = (Calendar)start.clone();
		end.add(Calendar.MINUTE, minutes);
		List<String> pairs = new ArrayList<>(Arrays.asList("IDItem", item, "Title", title, "Id_Calendar", calendar));
		for (String prefix : new String[] {"From", "To"}) {
			Calendar c = prefix.equals("From") ? start : end;
			pairs.addAll(Arrays.asList(prefix + "_day", "" + c.get(Calendar.DAY_OF_MONTH), prefix + "_month",
				"" + (c.get(Calendar.MONTH) + 1), prefix + "_year", "" + c.get(Calendar.YEAR), prefix + "_hour",
				"" + c.get(Calendar.HOUR_OF_DAY), prefix + "_minute", "" + c.get(Calendar.MINUTE)));
		}
		pairs.addAll(Arrays.asList(extra));
		return user.post("/calendar.do?Action=UpdateEvent&IDFolder=" + calendar, pairs.toArray(new String[0]));
	}

	private static Calendar at(int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2030, Calendar.JUNE, 12, hour, 0);
		return c;
	}

	/** The page of the mail with this subject in the user's inbox, waiting up to 10 s for it to arrive. */
	private static String mailInInbox(BehindLicenceCheck.Browser user, String subject) throws Exception {
		String inbox = id("emailfolder", "name", "in", user.get("/mail.do?Action=ViewBase"));
		String folder = "";
		for (int i = 0; i < 50 && !folder.contains(subject); i++) {
			Thread.sleep(200);
			folder = user.get("/mail.do?Action=ViewFolder&IDFolder=" + inbox);
		}
		return user.get("/mail.do?Action=ViewItem&IDFolder=" + inbox + "&IDItem=" + id("email", "subject", subject, folder));
	}

	private static String day(BehindLicenceCheck.Browser user, String calendar) throws Exception {
		return user.get("/calendar.do?Action=ViewFolder&View=Day&Date=20300612&IDFolder=" + calendar);
	}

	@Test
	public void eventsAreAddedEditedAndDeleted() throws Exception {
		String calendar = calendarId(admin, "My calendar");
		assertTrue(save(admin, calendar, "0", "Meeting", at(10), 60, "Location", "Room 7").contains("Event saved"));
		save(admin, calendar, "0", "Lunch", at(12), 30);
		String meeting = id("calendarevent", "title", "Meeting", day(admin, calendar));
		String lunch = id("calendarevent", "title", "Lunch", day(admin, calendar));
		assertFalse(meeting.equals(lunch));

		// the event's links carry its record id, so the edit form and the save reach the stored event
		String form = admin.get("/calendar.do?Action=EditItem&IDFolder=" + calendar + "&IDItem=" + meeting);
		assertTrue(form, form.contains("name=\"IDItem\" value=\"" + meeting + "\"") && form.contains("<td>Room 7<")
			&& form.contains("name=\"Reminder_delta\""));
		String edited = save(admin, calendar, meeting, "Board meeting", at(9), 90, "Reminder_delta", "900000");
		assertTrue(edited, edited.contains("Event saved"));
		String view = day(admin, calendar);
		assertEquals(meeting, id("calendarevent", "title", "Board meeting", view));
		assertFalse(view, view.contains("<td>Meeting<"));
		assertTrue(view, view.contains("calendarevent_reminderdelta</th><td>900000<"));

		String deleted = admin.get("/calendar.do?Action=DeleteEvent&IDFolder=" + calendar + "&IDItem=" + lunch);
		assertTrue(deleted, deleted.contains("Event deleted"));
		view = day(admin, calendar);
		assertFalse(view, view.contains("<td>Lunch<"));
		assertTrue(view, view.contains("<td>Board meeting<"));

		// a recurring event must start and end on the same day
		String recurring = save(admin, calendar, "0", "Overnight", at(22), 240, "RecurrencyType", "1", "RecurrencyInterval", "1");
		assertTrue(recurring, recurring.contains("For recurring events, the start and end date must be the same"));
	}

	@Test
	public void reminderIsMailedToTheOwner() throws Exception {
		String calendar = calendarId(admin, "My calendar");
		Calendar start = Calendar.getInstance();
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		start.add(Calendar.MINUTE, 2);
		// the reminder falls due two seconds after the save
		long delta = start.getTimeInMillis() - System.currentTimeMillis() - 2000;
		assertTrue(save(admin, calendar, "0", "Call Rome", start, 30, "Location", "Desk", "Description", "Agenda",
			"Reminder_delta", "" + delta).contains("Event saved"));
		Thread.sleep(3000);
		// what the timer runs every minute
		new CalendarReminderTask((CalendarService)ServiceRegistry.getContext().getOption("CalendarService")).run();

		String body = mailInInbox(admin, "Reminder: Call Rome");
		assertTrue(body, body.contains("Title: Call Rome\nNotes: Agenda\nLocation: Desk\n"));
	}

	@Test
	public void calendarIsSharedWithAnotherUser() throws Exception {
		String made = admin.post("/admin", "pwd", "password", "action", "user_createuser", "username", "bob", "password", "bobpw",
			"communityname", "Default");
		assertTrue(made, made.contains("User bob@"));
		String calendar = calendarId(admin, "My calendar");
		save(admin, calendar, "0", "Planning", at(15), 60);
		String shared = admin.post("/manage.do?GroupName=Calendar&IDFolder=" + calendar + "&IDShare=0&Action=UpdateShare",
			"name", "Team", "access", "aselected", "users", "bob", "permission_0", "on");
		String share = first("share_linkupdate</th><td><a href=\"[^\"]*IDShare=(\\d+)", shared);

		BehindLicenceCheck.Browser bob = new BehindLicenceCheck.Browser();
		bob.login("bob", "bobpw");
		assertTrue(bob.post("/manage.do", "Action", "CreateLink2", "GroupName", "Calendar", "shareowner", "admin",
			"sharename", "Team", "newlinkname", "Admin team").contains("Link created"));
		String link = calendarId(bob, "Admin team");
		assertTrue(day(bob, link).contains("<td>Planning<"));
		// the share lets bob read only
		assertTrue(save(bob, link, "0", "Bob slot", at(17), 30).contains("Operation not authorized"));

		admin.post("/manage.do?GroupName=Calendar&IDFolder=" + calendar + "&IDShare=" + share + "&Action=UpdateShare",
			"name", "Team", "access", "aselected", "users", "bob", "permission_0", "on", "permission_1", "on");
		assertTrue(save(bob, link, "0", "Bob slot", at(17), 30).contains("Event saved"));
		assertTrue(day(admin, calendar).contains("<td>Bob slot<"));
	}

	/** Whether page shows the task of that title as done. */
	private static boolean done(String title, String page) {
		return Boolean.parseBoolean(first("(?s)calendartask_title</th><td>" + title + "<.*?calendartask_isdone</th><td>(\\w+)<", page));
	}

	@Test
	public void tasksAreTickedDoneNotDoneAndDeleted() throws Exception {
		String base = admin.get("/calendar.do?Action=ViewBase");
		for (String title : new String[] {"Buy milk", "Call Ann"}) {
			String form = admin.follow("calendar\\.do\\?IDFolder=\\d+&Action=EditTask&IDItem=0[^\"]*", base);
			assertTrue(admin.submit(new BehindLicenceCheck.Form(form, "UpdateTask").set("Title", title)).contains("Task saved"));
		}
		String list = admin.follow("calendar\\.do\\?IDFolder=\\d+&Action=ViewTaskList&Rnd[^\"]*", base);
		String milk = first("(?s)calendartask_title</th><td>Buy milk<.*?name=\"(taskselect_[^\"]+)\"", list);
		String ann = first("(?s)calendartask_title</th><td>Call Ann<.*?name=\"(taskselect_[^\"]+)\"", list);

		String done = admin.submit(new BehindLicenceCheck.Form(list, "SetTaskGroupDone").set(milk, "on", ann, "on"));
		assertTrue(done, done.contains("2 tasks marked as completed") && done("Buy milk", done) && done("Call Ann", done));
		String notDone = admin.submit(new BehindLicenceCheck.Form(done, "SetTaskGroupNotDone").set(milk, "on"));
		assertTrue(notDone, notDone.contains("1 tasks marked as not completed") && !done("Buy milk", notDone) && done("Call Ann", notDone));
		// a button with no task ticked
		assertTrue(admin.submit(new BehindLicenceCheck.Form(notDone, "SetTaskGroupDone")).contains("No items selected"));

		String deleted = admin.submit(new BehindLicenceCheck.Form(notDone, "DeleteTasks").set(milk, "on", ann, "on"));
		assertTrue(deleted, deleted.contains("2 tasks deleted") && !deleted.contains("Buy milk") && !deleted.contains("Call Ann"));
	}

	/** The page that the link named text of page leads to. */
	private String step(String text, String page) throws Exception {
		return admin.follow("[^\"]*(?=\">" + text + "<)", page);
	}

	/** The first day a calendar view shows, e.g. "Wed Jun 12". */
	private static String shown(String page) {
		return first("calendarperiod_date</th><td>(\\w+ \\w+ \\d+) ", page);
	}

	@Test
	public void daysWeeksAndMonthsAreSteppedByTheLinks() throws Exception {
		String day = day(admin, calendarId(admin, "My calendar"));
		assertEquals("Wed Jun 12", shown(day));
		assertEquals("Tue Jun 11", shown(step("Previous day", day)));
		assertEquals("Thu Jun 13", shown(step("Next day", day)));
		// weeks start on Sunday; a month view starts with the week of its first day
		String week = step("Week", day);
		assertEquals("Sun Jun 09", shown(week));
		assertEquals("Sun Jun 02", shown(step("Previous week", week)));
		assertEquals("Sun Jun 16", shown(step("Next week", week)));
		String month = step("Month", day);
		assertEquals("Sun May 26", shown(month));
		assertEquals("Sun Apr 28", shown(step("Previous month", month)));
		assertEquals("Sun Jun 30", shown(step("Next month", month)));
	}

	@Test
	public void nextMonthOfTheThirtyFirstIsTheNextMonth() throws Exception {
		String day = admin.get("/calendar.do?Action=ViewFolder&View=Day&Date=20300131&IDFolder=" + calendarId(admin, "My calendar"));
		// February 2030 begins on a Friday
		assertEquals("Sun Jan 27", shown(step("Next month", step("Month", day))));
	}

	/** A new user of the default domain (password: the name and "pw"), logged in, whose preferences set the time zone. */
	private BehindLicenceCheck.Browser userInZone(String name, String zone) throws Exception {
		assertTrue(admin.post("/admin", "pwd", "password", "action", "user_createuser", "username", name, "password", name + "pw",
			"communityname", "Default").contains("User " + name + "@"));
		BehindLicenceCheck.Browser user = new BehindLicenceCheck.Browser();
		user.login(name, name + "pw");
		assertTrue(user.post("/home.do", "Action", "UpdatePrefs", "web_timezone", zone).contains("Preferences updated"));
		return user;
	}

	@Test
	public void reminderShowsTheTimesInTheOwnersZone() throws Exception {
		BehindLicenceCheck.Browser kenji = userInZone("kenji", "Asia/Tokyo");
		// the event as kenji enters it, in his zone; the reminder falls due two seconds after the save
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		start.add(Calendar.MINUTE, 2);
		long delta = start.getTimeInMillis() - System.currentTimeMillis() - 2000;
		assertTrue(save(kenji, calendarId(kenji, "My calendar"), "0", "Call Osaka", start, 30, "Reminder_delta", "" + delta)
			.contains("Event saved"));
		Thread.sleep(3000);
		new CalendarReminderTask((CalendarService)ServiceRegistry.getContext().getOption("CalendarService")).run();

		String body = mailInInbox(kenji, "Reminder: Call Osaka");
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		time.setTimeZone(start.getTimeZone());
		assertTrue(body, body.matches("(?s).*\nBegin: [^\n]* " + time.format(start.getTime()) + "\n.*"));
	}

	@Test
	public void everyOtherDayKeepsItsDaysAcrossTheClockChange() throws Exception {
		BehindLicenceCheck.Browser ines = userInZone("ines", "Europe/Rome");
		String calendar = calendarId(ines, "My calendar");
		// from Friday 29 March 2030, every two days; the clocks go forward on Sunday 31 March
		Calendar start = at(10);
		start.set(Calendar.DAY_OF_MONTH, 29);
		start.set(Calendar.MONTH, Calendar.MARCH);
		assertTrue(save(ines, calendar, "0", "Gym", start, 60, "RecurrencyType", "1", "RecurrencyInterval", "2").contains("Event saved"));
		String[] days = {"20300329", "20300330", "20300331", "20300401", "20300402", "20300403"};
		for (int i = 0; i < days.length; i++) {
			String view = ines.get("/calendar.do?Action=ViewFolder&View=Day&Date=" + days[i] + "&IDFolder=" + calendar);
			assertEquals(days[i], i % 2 == 0, view.contains("<td>Gym<"));
		}
	}
}
