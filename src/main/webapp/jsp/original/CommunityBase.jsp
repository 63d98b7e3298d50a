<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Communities</title></head>
<body>
<h1>Communities</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:domain>
<table class="domain">
<tr><th>domain_id</th><td><%= domain_id %></td></tr>
<tr><th>domain_linkdelete</th><td><a href="<%= domain_linkdelete %>">domain_linkdelete</a></td></tr>
<tr><th>domain_linkedit</th><td><a href="<%= domain_linkedit %>">domain_linkedit</a></td></tr>
<tr><th>domain_linkupdate</th><td><a href="<%= domain_linkupdate %>">domain_linkupdate</a></td></tr>
<tr><th>domain_linkdeleteselectedcommunities</th><td><a href="<%= domain_linkdeleteselectedcommunities %>">domain_linkdeleteselectedcommunities</a></td></tr>
<tr><th>domain_linkview</th><td><a href="<%= domain_linkview %>">domain_linkview</a></td></tr>
<tr><th>domain_linkbulkcreate</th><td><a href="<%= domain_linkbulkcreate %>">domain_linkbulkcreate</a></td></tr>
<tr><th>domain_linknewdomain</th><td><a href="<%= domain_linknewdomain %>">domain_linknewdomain</a></td></tr>
<tr><th>domain_name</th><td><%= domain_name %></td></tr>
<tr><th>domain_description</th><td><%= domain_description %></td></tr>
<tr><th>domain_numusers</th><td><%= domain_numusers %></td></tr>
<tr><th>domain_diskquota</th><td><%= domain_diskquota %></td></tr>
<tr><th>domain_diskusage</th><td><%= domain_diskusage %></td></tr>
<tr><th>domain_isnew</th><td><%= domain_isnew %></td></tr>
<tr><th>domain_isdefault</th><td><%= domain_isdefault %></td></tr>
<tr><th>domain_linknewuserclass</th><td><a href="<%= domain_linknewuserclass %>">domain_linknewuserclass</a></td></tr>
<tr><th>domain_linkviewuserclasses</th><td><a href="<%= domain_linkviewuserclasses %>">domain_linkviewuserclasses</a></td></tr>
</table>
<form method="post" action="<%= domain_linkbulkcreate %>" enctype="multipart/form-data">
<label>Users file <input type="file" name="File1"></label><br>
<button type="submit">Create users</button>

</form>
</dn:domain>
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
<form method="post" action="">
<dn:objectList>
<dn:community>
<table class="community">
<tr><th>community_id</th><td><%= community_id %></td></tr>
<tr><th>community_linkdelete</th><td><a href="<%= community_linkdelete %>">community_linkdelete</a></td></tr>
<tr><th>community_linkedit</th><td><a href="<%= community_linkedit %>">community_linkedit</a></td></tr>
<tr><th>community_linkeditmanager</th><td><a href="<%= community_linkeditmanager %>">community_linkeditmanager</a></td></tr>
<tr><th>community_linknewuser</th><td><a href="<%= community_linknewuser %>">community_linknewuser</a></td></tr>
<tr><th>community_linknewcommunity</th><td><a href="<%= community_linknewcommunity %>">community_linknewcommunity</a></td></tr>
<tr><th>community_linkupdate</th><td><a href="<%= community_linkupdate %>">community_linkupdate</a></td></tr>
<tr><th>community_linkdeleteselectedusers</th><td><a href="<%= community_linkdeleteselectedusers %>">community_linkdeleteselectedusers</a></td></tr>
<tr><th>community_linkmoveselectedusers</th><td><a href="<%= community_linkmoveselectedusers %>">community_linkmoveselectedusers</a></td></tr>
<tr><th>community_linkdeleteselectedcommunities</th><td><a href="<%= community_linkdeleteselectedcommunities %>">community_linkdeleteselectedcommunities</a></td></tr>
<tr><th>community_linkview</th><td><a href="<%= community_linkview %>">community_linkview</a></td></tr>
<tr><th>community_name</th><td><%= community_name %></td></tr>
<tr><th>community_description</th><td><%= community_description %></td></tr>
<tr><th>community_numusers</th><td><%= community_numusers %></td></tr>
<tr><th>community_manager</th><td><%= community_manager %></td></tr>
<tr><th>community_diskquota</th><td><%= community_diskquota %></td></tr>
<tr><th>community_diskusage</th><td><%= community_diskusage %></td></tr>
<tr><th>community_isnew</th><td><%= community_isnew %></td></tr>
<tr><th>community_isdefault</th><td><%= community_isdefault %></td></tr>
</table>
<p><input type="checkbox" name="select_<%= community_id %>" value="on"></p>
</dn:community>
</dn:objectList>

<button type="submit" formaction="<%= request.getContextPath() %>/usermanager.do?Action=DeleteGroupCommunity&IDDomain=<%= request.getParameter("IDDomain") == null ? "" : request.getParameter("IDDomain") %>&IDFolder=<%= request.getParameter("IDFolder") == null ? "" : request.getParameter("IDFolder") %>">Delete selected</button>
</form>
</body>
</html>
