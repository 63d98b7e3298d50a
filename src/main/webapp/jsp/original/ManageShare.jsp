<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Share</title></head>
<body>
<h1>Share</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:share>
<table class="share">
<tr><th>share_name</th><td><%= share_name %></td></tr>
<% if (!share_isnew.booleanValue()) { %><tr><th>share_linkdelete</th><td><a href="<%= share_linkdelete %>">share_linkdelete</a></td></tr>
<tr><th>share_linkupdate</th><td><a href="<%= share_linkupdate %>">share_linkupdate</a></td></tr>
<tr><th>share_linkview</th><td><a href="<%= share_linkview %>">share_linkview</a></td></tr><% } %>
<tr><th>share_accesspassword</th><td><%= share_accesspassword %></td></tr>
<tr><th>share_isaccessall</th><td><%= share_isaccessall %></td></tr>
<tr><th>share_isaccesspublic</th><td><%= share_isaccesspublic %></td></tr>
<tr><th>share_isaccesspublicallowed</th><td><%= share_isaccesspublicallowed %></td></tr>
<tr><th>share_isaccesspassword</th><td><%= share_isaccesspassword %></td></tr>
<tr><th>share_isaccessusers</th><td><%= share_isaccessusers %></td></tr>
<tr><th>share_isnew</th><td><%= share_isnew %></td></tr>
<tr><th>share_usersol</th><td><%= share_usersol %></td></tr>
</table>
<form method="post" action="<%= share_linkupdate %>">
<input type="hidden" name="GroupName" value="<%= request.getParameter("GroupName") == null ? "" : request.getParameter("GroupName") %>">
<input type="hidden" name="IDFolder" value="<%= request.getParameter("IDFolder") == null ? "" : request.getParameter("IDFolder") %>">
<input type="hidden" name="IDShare" value="<%= request.getParameter("IDShare") == null ? "" : request.getParameter("IDShare") %>">
<label>Name <input type="text" name="name" value="<%= share_name == null ? "" : share_name %>"></label><br>
<label><input type="radio" name="access" value="apublic"<% if (share_isaccesspublic.booleanValue()) { %> checked<% } %>> Public</label> <label><input type="radio" name="access" value="aall"<% if (share_isaccessall.booleanValue()) { %> checked<% } %>> All users</label> <label><input type="radio" name="access" value="apassword"<% if (share_isaccesspassword.booleanValue()) { %> checked<% } %>> Password</label> <label><input type="radio" name="access" value="aselected"<% if (share_isaccessusers.booleanValue()) { %> checked<% } %>> Selected users</label><br>
<label>Password <input type="text" name="password" value="<%= share_accesspassword == null ? "" : share_accesspassword %>"></label><br>
<label>Users (~ between) <input type="text" name="users"></label><br>
<dn:sharePermissionList><label><input type="checkbox" name="permission_<%= sharepermissionlist_iterationcounter %>" value="on"<% if (sharepermissionlist_ischecked.booleanValue()) { %> checked<% } %>> <%= sharepermissionlist_description %></label><br></dn:sharePermissionList>
<button type="submit">OK</button>

</form>
</dn:share>
</body>
</html>
