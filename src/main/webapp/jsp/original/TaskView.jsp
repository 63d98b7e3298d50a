<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Task</title></head>
<body>
<h1>Task</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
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
</body>
</html>
