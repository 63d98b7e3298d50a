<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Edit event</title></head>
<body>
<h1>Edit event</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:calendarEvent>
<table class="calendarEvent">
<tr><th>calendarevent_id</th><td><%= calendarevent_id %></td></tr>
<tr><th>calendarevent_idcalendar</th><td><%= calendarevent_idcalendar %></td></tr>
<tr><th>calendarevent_calendarname</th><td><%= calendarevent_calendarname %></td></tr>
<tr><th>calendarevent_title</th><td><%= calendarevent_title %></td></tr>
<tr><th>calendarevent_location</th><td><%= calendarevent_location %></td></tr>
<tr><th>calendarevent_description</th><td><%= calendarevent_description %></td></tr>
<tr><th>calendarevent_startdate</th><td><%= calendarevent_startdate %></td></tr>
<tr><th>calendarevent_start_day</th><td><%= calendarevent_start_day %></td></tr>
<tr><th>calendarevent_start_month</th><td><%= calendarevent_start_month %></td></tr>
<tr><th>calendarevent_start_year</th><td><%= calendarevent_start_year %></td></tr>
<tr><th>calendarevent_start_hour</th><td><%= calendarevent_start_hour %></td></tr>
<tr><th>calendarevent_start_minute</th><td><%= calendarevent_start_minute %></td></tr>
<tr><th>calendarevent_end_day</th><td><%= calendarevent_end_day %></td></tr>
<tr><th>calendarevent_end_month</th><td><%= calendarevent_end_month %></td></tr>
<tr><th>calendarevent_end_year</th><td><%= calendarevent_end_year %></td></tr>
<tr><th>calendarevent_end_hour</th><td><%= calendarevent_end_hour %></td></tr>
<tr><th>calendarevent_end_minute</th><td><%= calendarevent_end_minute %></td></tr>
<tr><th>calendarevent_enddate</th><td><%= calendarevent_enddate %></td></tr>
<tr><th>calendarevent_linkedit</th><td><a href="<%= calendarevent_linkedit %>">calendarevent_linkedit</a></td></tr>
<tr><th>calendarevent_linkview</th><td><a href="<%= calendarevent_linkview %>">calendarevent_linkview</a></td></tr>
<tr><th>calendarevent_linkdelete</th><td><a href="<%= calendarevent_linkdelete %>">calendarevent_linkdelete</a></td></tr>
<tr><th>calendarevent_linkupdate</th><td><a href="<%= calendarevent_linkupdate %>">calendarevent_linkupdate</a></td></tr>
<tr><th>calendarevent_canwrite</th><td><%= calendarevent_canwrite %></td></tr>
<tr><th>calendarevent_candelete</th><td><%= calendarevent_candelete %></td></tr>
<tr><th>calendarevent_index</th><td><%= calendarevent_index %></td></tr>
<tr><th>calendarevent_isfullday</th><td><%= calendarevent_isfullday %></td></tr>
<tr><th>calendarevent_isnew</th><td><%= calendarevent_isnew %></td></tr>
<tr><th>calendarevent_hasreminder</th><td><%= calendarevent_hasreminder %></td></tr>
<tr><th>calendarevent_reminderdelta</th><td><%= calendarevent_reminderdelta %></td></tr>
<tr><th>calendarevent_rec_hasend</th><td><%= calendarevent_rec_hasend %></td></tr>
<tr><th>calendarevent_rec_end</th><td><%= calendarevent_rec_end %></td></tr>
<tr><th>calendarevent_rec_type</th><td><%= calendarevent_rec_type %></td></tr>
<tr><th>calendarevent_rec_interval</th><td><%= calendarevent_rec_interval %></td></tr>
<tr><th>calendarevent_rec_endday</th><td><%= calendarevent_rec_endday %></td></tr>
<tr><th>calendarevent_rec_endmonth</th><td><%= calendarevent_rec_endmonth %></td></tr>
<tr><th>calendarevent_rec_endyear</th><td><%= calendarevent_rec_endyear %></td></tr>
<tr><th>calendarevent_rec_wdays</th><td><%= calendarevent_rec_wdays %></td></tr>
</table>
<form method="post" action="<%= calendarevent_linkupdate %>">
<input type="hidden" name="IDItem" value="<%= calendarevent_id %>">
<label>Title <input type="text" name="Title" value="<%= calendarevent_title == null ? "" : calendarevent_title %>"></label><br>
<label>Location <input type="text" name="Location" value="<%= calendarevent_location == null ? "" : calendarevent_location %>"></label><br>
<label>Description<br><textarea name="Description" rows="10" cols="70"><%= calendarevent_description == null ? "" : calendarevent_description %></textarea></label><br>
<label>Calendar <select name="Id_Calendar"><dn:calendarDestination><option value="<%= calendardestination_id %>"><%= calendardestination_name %></option></dn:calendarDestination></select></label><br>
<label>From day <input type="text" name="From_day" value="<%= calendarevent_start_day %>"></label><br>
<label>month <input type="text" name="From_month" value="<%= calendarevent_start_month %>"></label><br>
<label>year <input type="text" name="From_year" value="<%= calendarevent_start_year %>"></label><br>
<label>hour <input type="text" name="From_hour" value="<%= calendarevent_start_hour %>"></label><br>
<label>minute <input type="text" name="From_minute" value="<%= calendarevent_start_minute %>"></label><br>
<label>To day <input type="text" name="To_day" value="<%= calendarevent_end_day %>"></label><br>
<label>month <input type="text" name="To_month" value="<%= calendarevent_end_month %>"></label><br>
<label>year <input type="text" name="To_year" value="<%= calendarevent_end_year %>"></label><br>
<label>hour <input type="text" name="To_hour" value="<%= calendarevent_end_hour %>"></label><br>
<label>minute <input type="text" name="To_minute" value="<%= calendarevent_end_minute %>"></label><br>
<label><input type="checkbox" name="Is_full_day" value="1"<%= Boolean.TRUE.equals(calendarevent_isfullday) ? " checked" : "" %>> Full day</label><br>
<label>Reminder (ms before the start, 0 none) <input type="text" name="Reminder_delta" value="<%= calendarevent_reminderdelta %>"></label><br>
<% String[] recurrences = { "none", "daily", "weekly", "monthly", "yearly" }; %>
<label>Recurrence <select name="RecurrencyType"><% for (int i = 0; i < recurrences.length; i++) { %><option value="<%= i %>"<%= i == calendarevent_rec_type.intValue() ? " selected" : "" %>><%= recurrences[i] %></option><% } %></select></label><br>
<label>every <input type="text" name="RecurrencyInterval" value="<%= calendarevent_rec_interval %>"></label><br>
<% String[] weekdays = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
boolean[] recurrencyDays = (boolean[])calendarevent_rec_wdays;
for (int i = 0; i < weekdays.length; i++) { %><label><input type="checkbox" name="RecurrencyDaysOfWeek_<%= i %>" value="true"<%= recurrencyDays != null && recurrencyDays[i] ? " checked" : "" %>> <%= weekdays[i] %></label><br>
<% } %>
<label><input type="checkbox" name="RecurrencyHasEnd" value="true"<%= Boolean.TRUE.equals(calendarevent_rec_hasend) ? " checked" : "" %>> Recurrence ends</label><br>
<label>ends day <input type="text" name="RecurrencyEnd_day" value="<%= calendarevent_rec_endday %>"></label><br>
<label>month <input type="text" name="RecurrencyEnd_month" value="<%= calendarevent_rec_endmonth %>"></label><br>
<label>year <input type="text" name="RecurrencyEnd_year" value="<%= calendarevent_rec_endyear %>"></label><br>
<button type="submit">OK</button>

</form>
</dn:calendarEvent>
</body>
</html>
