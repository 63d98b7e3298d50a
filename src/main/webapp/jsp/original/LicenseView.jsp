<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Licence</title></head>
<body>
<h1>Licence</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:license>
<table class="license">
<tr><th>license_maxusers</th><td><%= license_maxusers %></td></tr>
<tr><th>license_requiredusers</th><td><%= license_requiredusers %></td></tr>
<tr><th>license_expirydate</th><td><%= license_expirydate %></td></tr>
<tr><th>license_upgradedate</th><td><%= license_upgradedate %></td></tr>
<tr><th>license_licensee</th><td><%= license_licensee %></td></tr>
<tr><th>license_id</th><td><%= license_id %></td></tr>
<tr><th>license_linkupload</th><td><a href="<%= license_linkupload %>">license_linkupload</a></td></tr>
<tr><th>license_linkdoupload</th><td><a href="<%= license_linkdoupload %>">license_linkdoupload</a></td></tr>
<tr><th>license_isconcurrent</th><td><%= license_isconcurrent %></td></tr>
</table>
</dn:license>
</body>
</html>
