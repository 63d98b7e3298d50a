<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Calendar: week</title></head>
<body>
<h1>Calendar: week</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:calendar>
<table class="calendar">
<tr><th>calendar_id</th><td><%= calendar_id %></td></tr>
<tr><th>calendar_numcalendars</th><td><%= calendar_numcalendars %></td></tr>
<tr><th>calendar_linkview</th><td><a href="<%= calendar_linkview %>">calendar_linkview</a></td></tr>
<tr><th>calendar_linkviewtasks</th><td><a href="<%= calendar_linkviewtasks %>">calendar_linkviewtasks</a></td></tr>
<tr><th>calendar_linkviewalltasks</th><td><a href="<%= calendar_linkviewalltasks %>">calendar_linkviewalltasks</a></td></tr>
<tr><th>calendar_linkviewpendingtasks</th><td><a href="<%= calendar_linkviewpendingtasks %>">calendar_linkviewpendingtasks</a></td></tr>
<tr><th>calendar_linkdeletetasks</th><td><a href="<%= calendar_linkdeletetasks %>">calendar_linkdeletetasks</a></td></tr>
<tr><th>calendar_linksettasksdone</th><td><a href="<%= calendar_linksettasksdone %>">calendar_linksettasksdone</a></td></tr>
<tr><th>calendar_linksettasksnotdone</th><td><a href="<%= calendar_linksettasksnotdone %>">calendar_linksettasksnotdone</a></td></tr>
<tr><th>calendar_linkcompose</th><td><a href="<%= calendar_linkcompose %>">calendar_linkcompose</a></td></tr>
<tr><th>calendar_linkcomposetask</th><td><a href="<%= calendar_linkcomposetask %>">calendar_linkcomposetask</a></td></tr>
<tr><th>calendar_canwrite</th><td><%= calendar_canwrite %></td></tr>
<tr><th>calendar_candelete</th><td><%= calendar_candelete %></td></tr>
<tr><th>calendar_ismulti</th><td><%= calendar_ismulti %></td></tr>
<tr><th>calendar_ishidingcompletedtasks</th><td><%= calendar_ishidingcompletedtasks %></td></tr>
<tr><th>calendar_name</th><td><%= calendar_name %></td></tr>
</table>
</dn:calendar>
<p><a href="<dn:calendarPeriodViewLink period="week" dist="-1"></dn:calendarPeriodViewLink>">Previous week</a> | <a href="<dn:calendarPeriodViewLink period="week" dist="1"></dn:calendarPeriodViewLink>">Next week</a> | <a href="<dn:calendarPeriodViewLink period="day"></dn:calendarPeriodViewLink>">Day</a> | <a href="<dn:calendarPeriodViewLink period="week"></dn:calendarPeriodViewLink>">Week</a> | <a href="<dn:calendarPeriodViewLink period="month"></dn:calendarPeriodViewLink>">Month</a></p>
<dn:calendarPeriod interval="d1">
<table class="calendarPeriod">
<tr><th>calendarperiod_linkcompose</th><td><a href="<%= calendarperiod_linkcompose %>">calendarperiod_linkcompose</a></td></tr>
<tr><th>calendarperiod_columns</th><td><%= calendarperiod_columns %></td></tr>
<tr><th>calendarperiod_date</th><td><%= calendarperiod_date %></td></tr>
<tr><th>calendarperiod_dayofmonth</th><td><%= calendarperiod_dayofmonth %></td></tr>
<tr><th>calendarperiod_month</th><td><%= calendarperiod_month %></td></tr>
<tr><th>calendarperiod_year</th><td><%= calendarperiod_year %></td></tr>
<tr><th>calendarperiod_dayofweek</th><td><%= calendarperiod_dayofweek %></td></tr>
</table>
<h3>Full-day events</h3><dn:objectList listname="Calendar_fulldayevents">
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
</dn:objectList>
<h3>Events</h3><dn:objectList>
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
</dn:objectList>
<h3>Tasks</h3><dn:objectList listname="Calendar_tasks">
<dn:calendarTask>
<table class="calendarTask">
<tr><th>calendartask_id</th><td><%= calendartask_id %></td></tr>
<tr><th>calendartask_idcalendar</th><td><%= calendartask_idcalendar %></td></tr>
<tr><th>calendartask_calendarname</th><td><%= calendartask_calendarname %></td></tr>
<tr><th>calendartask_title</th><td><%= calendartask_title %></td></tr>
<tr><th>calendartask_location</th><td><%= calendartask_location %></td></tr>
<tr><th>calendartask_description</th><td><%= calendartask_description %></td></tr>
<tr><th>calendartask_hasduedate</th><td><%= calendartask_hasduedate %></td></tr>
<tr><th>calendartask_isdone</th><td><%= calendartask_isdone %></td></tr>
<tr><th>calendartask_isoverdue</th><td><%= calendartask_isoverdue %></td></tr>
<tr><th>calendartask_due_day</th><td><%= calendartask_due_day %></td></tr>
<tr><th>calendartask_due_month</th><td><%= calendartask_due_month %></td></tr>
<tr><th>calendartask_due_year</th><td><%= calendartask_due_year %></td></tr>
<tr><th>calendartask_due_hour</th><td><%= calendartask_due_hour %></td></tr>
<tr><th>calendartask_due_minute</th><td><%= calendartask_due_minute %></td></tr>
<tr><th>calendartask_duedate</th><td><%= calendartask_duedate %></td></tr>
<tr><th>calendartask_linkedit</th><td><a href="<%= calendartask_linkedit %>">calendartask_linkedit</a></td></tr>
<tr><th>calendartask_linkview</th><td><a href="<%= calendartask_linkview %>">calendartask_linkview</a></td></tr>
<tr><th>calendartask_linkdelete</th><td><a href="<%= calendartask_linkdelete %>">calendartask_linkdelete</a></td></tr>
<tr><th>calendartask_linkupdate</th><td><a href="<%= calendartask_linkupdate %>">calendartask_linkupdate</a></td></tr>
<tr><th>calendartask_linkmarkdone</th><td><a href="<%= calendartask_linkmarkdone %>">calendartask_linkmarkdone</a></td></tr>
<tr><th>calendartask_linkmarknotdone</th><td><a href="<%= calendartask_linkmarknotdone %>">calendartask_linkmarknotdone</a></td></tr>
<tr><th>calendartask_canwrite</th><td><%= calendartask_canwrite %></td></tr>
<tr><th>calendartask_candelete</th><td><%= calendartask_candelete %></td></tr>
<tr><th>calendartask_index</th><td><%= calendartask_index %></td></tr>
<tr><th>calendartask_isnew</th><td><%= calendartask_isnew %></td></tr>
</table>
</dn:calendarTask>
</dn:objectList>
</dn:calendarPeriod>
</body>
</html>
