<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Domains</title></head>
<body>
<h1>Domains</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:domainLinks>
<table class="domainLinks">
<tr><th>domainlinks_linkviewbase</th><td><a href="<%= domainlinks_linkviewbase %>">domainlinks_linkviewbase</a></td></tr>
<tr><th>domainlinks_linknew</th><td><a href="<%= domainlinks_linknew %>">domainlinks_linknew</a></td></tr>
</table>
</dn:domainLinks>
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
<dn:columnSort column="name">
<table class="columnSort">
<tr><th>columnsort_currentsorting</th><td><%= columnsort_currentsorting %></td></tr>
<tr><th>columnsort_linksortascending</th><td><a href="<%= columnsort_linksortascending %>">columnsort_linksortascending</a></td></tr>
<tr><th>columnsort_linksortdescending</th><td><a href="<%= columnsort_linksortdescending %>">columnsort_linksortdescending</a></td></tr>
<tr><th>columnsort_linktogglesorting</th><td><a href="<%= columnsort_linktogglesorting %>">columnsort_linktogglesorting</a></td></tr>
</table>
</dn:columnSort>
<dn:objectList>
<dn:domain>
<table class="domain">
<tr><th>domain_id</th><td><%= domain_id %></td></tr>
<tr><th>domain_linkdelete</th><td><a href="<%= domain_linkdelete %>">domain_linkdelete</a></td></tr>
<tr><th>domain_linkedit</th><td><a href="<%= domain_linkedit %>">domain_linkedit</a></td></tr>
<tr><th>domain_linkupdate</th><td><a href="<%= domain_linkupdate %>">domain_linkupdate</a></td></tr>
<tr><th>domain_linkdeleteselectedcommunities</th><td><a href="<%= domain_linkdeleteselectedcommunities %>">domain_linkdeleteselectedcommunities</a></td></tr>
<tr><th>domain_linkview</th><td><a href="<%= domain_linkview %>">domain_linkview</a></td></tr>
<tr><th>domain_linkbulkcreate</th><td><form method="post" enctype="multipart/form-data" action="<%= domain_linkbulkcreate %>"><label>Users file <input type="file" name="File1"></label> <button type="submit">Create users</button></form></td></tr>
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
</dn:domain>
</dn:objectList>
<h2>Find a user</h2>
<form method="post" action="<%= request.getContextPath() %>/usermanager.do">
<input type="hidden" name="Action" value="SearchUser">
<label>User name <input type="text" name="Search"></label><br>
<button type="submit">Search</button>

</form>
</body>
</html>
