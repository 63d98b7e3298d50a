<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Calendars</title></head>
<body>
<h1>Calendars</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<%@ include file="ManageGroup.jspf" %>
<dn:calendarAll>
<table class="calendarAll">
<tr><th>calendarall_linkview</th><td><a href="<%= calendarall_linkview %>">calendarall_linkview</a></td></tr>
<tr><th>calendarall_linkviewtasks</th><td><a href="<%= calendarall_linkviewtasks %>">calendarall_linkviewtasks</a></td></tr>
<tr><th>calendarall_linkviewalltasks</th><td><a href="<%= calendarall_linkviewalltasks %>">calendarall_linkviewalltasks</a></td></tr>
<tr><th>calendarall_linkviewpendingtasks</th><td><a href="<%= calendarall_linkviewpendingtasks %>">calendarall_linkviewpendingtasks</a></td></tr>
<tr><th>calendarall_linkcomposeevent</th><td><a href="<%= calendarall_linkcomposeevent %>">calendarall_linkcomposeevent</a></td></tr>
<tr><th>calendarall_linkcomposetask</th><td><a href="<%= calendarall_linkcomposetask %>">calendarall_linkcomposetask</a></td></tr>
</table>
</dn:calendarAll>
<dn:objectList>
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
</dn:objectList>
</body>
</html>
