<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>White list address</title></head>
<body>
<h1>White list address</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:whiteListAddress>
<table class="whiteListAddress">
<tr><th>whitelistaddress_id</th><td><%= whitelistaddress_id %></td></tr>
<tr><th>whitelistaddress_address</th><td><%= whitelistaddress_address %></td></tr>
<tr><th>whitelistaddress_linkupdate</th><td><a href="<%= whitelistaddress_linkupdate %>">whitelistaddress_linkupdate</a></td></tr>
</table>
<form method="post" action="<%= whitelistaddress_linkupdate %>">
<input type="hidden" name="IDItem" value="<%= whitelistaddress_id %>">
<label>Address <input type="text" name="address" value="<%= whitelistaddress_address == null ? "" : whitelistaddress_address %>"></label><br>
<button type="submit">OK</button>

</form>
</dn:whiteListAddress>
</body>
</html>
