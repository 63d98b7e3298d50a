<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Domain</title></head>
<body>
<h1>Domain</h1>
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
<form method="post" action="<%= domain_linkupdate %>">
<input type="hidden" name="IDDomain" value="<%= domain_id %>">
<label>Name <input type="text" name="DomainName" value="<%= domain_name == null ? "" : domain_name %>"></label><br>
<label>Description <input type="text" name="DomainDescription" value="<%= domain_description == null ? "" : domain_description %>"></label><br>
<label>Disk quota <input type="text" name="DomainDiskQuota" value="<%= domain_diskquota %>"></label><br>
<label>Administrator password <input type="password" name="Password1"></label><br>
<label>again <input type="password" name="Password2"></label><br>
<button type="submit">OK</button>

</form>
</dn:domain>
</body>
</html>
