<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Tasks</title></head>
<body>
<h1>Tasks</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:objectBlockNav>
<table class="objectBlockNav">
<tr><th>objectblocknavigation_startindex</th><td><%= objectblocknavigation_startindex %></td></tr>
<tr><th>objectblocknavigation_endindex</th><td><%= objectblocknavigation_endindex %></td></tr>
<tr><th>objectblocknavigation_total</th><td><%= objectblocknavigation_total %></td></tr>
<tr><th>objectblocknavigation_linkprevblock</th><td><a href="<%= objectblocknavigation_linkprevblock %>">objectblocknavigation_linkprevblock</a></td></tr>
<tr><th>objectblocknavigation_linknextblock</th><td><a href="<%= objectblocknavigation_linknextblock %>">objectblocknavigation_linknextblock</a></td></tr>
<tr><th>objectblocknavigation_currentblocksize</th><td><%= objectblocknavigation_currentblocksize %></td></tr>
<tr><th>objectblocknavigation_actualblocksize</th><td><%= objectblocknavigation_actualblocksize %></td></tr>
<tr><th>objectblocknavigation_linkresizeblock</th><td><a href="<%= objectblocknavigation_linkresizeblock %>">objectblocknavigation_linkresizeblock</a></td></tr>
<tr><th>objectblocknavigation_hasnextblock</th><td><%= objectblocknavigation_hasnextblock %></td></tr>
<tr><th>objectblocknavigation_hasprevblock</th><td><%= objectblocknavigation_hasprevblock %></td></tr>
</table>
</dn:objectBlockNav>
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
<form method="post" action="">
<dn:objectList>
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
<p><input type="checkbox" name="taskselect_<%= calendartask_id %>-<%= calendartask_idcalendar %>" value="on"></p>
</dn:calendarTask>
</dn:objectList>

<button type="submit" formaction="<%= calendar_linksettasksdone %>">Done</button>
<button type="submit" formaction="<%= calendar_linksettasksnotdone %>">Not done</button>
<button type="submit" formaction="<%= calendar_linkdeletetasks %>">Delete</button>
</form>
</dn:calendar>
</body>
</html>
