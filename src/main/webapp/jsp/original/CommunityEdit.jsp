<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Community</title></head>
<body>
<h1>Community</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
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
<form method="post" action="<%= community_linkupdate %>">
<input type="hidden" name="IDDomain" value="<%= request.getParameter("IDDomain") == null ? "" : request.getParameter("IDDomain") %>">
<input type="hidden" name="IDFolder" value="<%= community_id %>">
<label>Name <input type="text" name="CommunityName" value="<%= community_name == null ? "" : community_name %>"></label><br>
<label>Description <input type="text" name="CommunityDescription" value="<%= community_description == null ? "" : community_description %>"></label><br>
<label>Disk quota <input type="text" name="CommunityDiskQuota" value="<%= community_diskquota %>"></label><br>
<label>Manager (user name) <input type="text" name="ManagerName" value="<%= community_manager == null ? "" : community_manager %>"></label><br>
<button type="submit">OK</button>

</form>
</dn:community>
</body>
</html>
