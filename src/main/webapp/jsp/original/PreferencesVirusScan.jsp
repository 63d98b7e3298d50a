<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Virus scanning</title></head>
<body>
<h1>Virus scanning</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:virusScanPreferences>
<table class="virusScanPreferences">
<tr><th>virusscan_linkupdate</th><td><a href="<%= virusscan_linkupdate %>">virusscan_linkupdate</a></td></tr>
<tr><th>virusscan_isenabled</th><td><%= virusscan_isenabled %></td></tr>
<tr><th>virusscan_responsetype</th><td><%= virusscan_responsetype %></td></tr>
<tr><th>virusscan_successcode</th><td><%= virusscan_successcode %></td></tr>
<tr><th>virusscan_command</th><td><%= virusscan_command %></td></tr>
<tr><th>virusscan_delay</th><td><%= virusscan_delay %></td></tr>
<tr><th>virusscan_usequotes</th><td><%= virusscan_usequotes %></td></tr>
</table>
<form method="post" action="<%= virusscan_linkupdate %>">
<label><input type="checkbox" name="ScanEnabled" value="true" <% if (Boolean.TRUE.equals(virusscan_isenabled)) { %>checked<% } %>> Enabled</label><br>
<label>Command <input type="text" name="ScanCommand" value="<%= virusscan_command %>"></label><br>
<label>Response type <input type="text" name="ScanResponse" value="<%= virusscan_responsetype %>"></label><br>
<label>Success code <input type="text" name="ScanSuccessCode" value="<%= virusscan_successcode %>"></label><br>
<label>Delay <input type="text" name="ScanDelay" value="<%= virusscan_delay %>"></label><br>
<label><input type="checkbox" name="ScanUseQuotes" value="true" <% if (Boolean.TRUE.equals(virusscan_usequotes)) { %>checked<% } %>> Quote the file name</label><br>
<button type="submit">OK</button>

</form>
</dn:virusScanPreferences>
</body>
</html>
