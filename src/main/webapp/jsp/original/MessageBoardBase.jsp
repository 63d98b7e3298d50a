<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Message boards</title></head>
<body>
<h1>Message boards</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<%@ include file="ManageGroup.jspf" %>
<dn:objectList>
<dn:messageBoard>
<table class="messageBoard">
<tr><th>messageboard_id</th><td><%= messageboard_id %></td></tr>
<tr><th>messageboard_linkview</th><td><a href="<%= messageboard_linkview %>">messageboard_linkview</a></td></tr>
<tr><th>messageboard_linkcompose</th><td><a href="<%= messageboard_linkcompose %>">messageboard_linkcompose</a></td></tr>
<tr><th>messageboard_linkdeleteselected</th><td><a href="<%= messageboard_linkdeleteselected %>">messageboard_linkdeleteselected</a></td></tr>
<tr><th>messageboard_linkmarkselectedread</th><td><a href="<%= messageboard_linkmarkselectedread %>">messageboard_linkmarkselectedread</a></td></tr>
<tr><th>messageboard_linkmarkselectedunread</th><td><a href="<%= messageboard_linkmarkselectedunread %>">messageboard_linkmarkselectedunread</a></td></tr>
<tr><th>messageboard_canpost</th><td><%= messageboard_canpost %></td></tr>
<tr><th>messageboard_candelete</th><td><%= messageboard_candelete %></td></tr>
<tr><th>messageboard_name</th><td><%= messageboard_name %></td></tr>
<tr><th>messageboard_numnew</th><td><%= messageboard_numnew %></td></tr>
</table>
</dn:messageBoard>
</dn:objectList>
</body>
</html>
