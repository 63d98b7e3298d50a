<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Event</title></head>
<body>
<h1>Event</h1>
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
</dn:calendarEvent>
</body>
</html>
