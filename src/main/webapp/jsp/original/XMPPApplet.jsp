<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Instant messaging</title></head>
<body>
<h1>Instant messaging</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:xmppAppletParams>
<table class="xmppAppletParams">
<tr><th>xmppappletparams_username</th><td><%= xmppappletparams_username %></td></tr>
<tr><th>xmppappletparams_domain</th><td><%= xmppappletparams_domain %></td></tr>
<tr><th>xmppappletparams_server</th><td><%= xmppappletparams_server %></td></tr>
<tr><th>xmppappletparams_port</th><td><%= xmppappletparams_port %></td></tr>
<tr><th>xmppappletparams_ssl</th><td><%= xmppappletparams_ssl %></td></tr>
<tr><th>xmppappletparams_serverurl</th><td><%= xmppappletparams_serverurl %></td></tr>
<tr><th>xmppappletparams_id</th><td><%= xmppappletparams_id %></td></tr>
<tr><th>xmppappletparams_tzoffset</th><td><%= xmppappletparams_tzoffset %></td></tr>
</table>
</dn:xmppAppletParams>
</body>
</html>
