<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>White list</title></head>
<body>
<h1>White list</h1>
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
<dn:whiteList>
<table class="whiteList">
<tr><th>whitelist_linknewaddress</th><td><a href="<%= whitelist_linknewaddress %>">whitelist_linknewaddress</a></td></tr>
<tr><th>whitelist_linkdeleteselected</th><td><a href="<%= whitelist_linkdeleteselected %>">whitelist_linkdeleteselected</a></td></tr>
<tr><th>whitelist_linkview</th><td><a href="<%= whitelist_linkview %>">whitelist_linkview</a></td></tr>
</table>
<form method="post" action="">
<dn:objectList>
<dn:whiteListAddress>
<table class="whiteListAddress">
<tr><th>whitelistaddress_id</th><td><%= whitelistaddress_id %></td></tr>
<tr><th>whitelistaddress_address</th><td><%= whitelistaddress_address %></td></tr>
<tr><th>whitelistaddress_linkupdate</th><td><a href="<%= whitelistaddress_linkupdate %>">whitelistaddress_linkupdate</a></td></tr>
</table>
<p><input type="checkbox" name="select_<%= whitelistaddress_id %>" value="on"></p>
</dn:whiteListAddress>
</dn:objectList>

<button type="submit" formaction="<%= whitelist_linkdeleteselected %>">Delete selected</button>
</form>
</dn:whiteList>
</body>
</html>
