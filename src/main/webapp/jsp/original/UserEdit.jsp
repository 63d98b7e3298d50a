<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>User</title></head>
<body>
<h1>User</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:user>
<table class="user">
<tr><th>user_id</th><td><%= user_id %></td></tr>
<tr><th>user_linkdelete</th><td><a href="<%= user_linkdelete %>">user_linkdelete</a></td></tr>
<tr><th>user_linkedit</th><td><a href="<%= user_linkedit %>">user_linkedit</a></td></tr>
<tr><th>user_linkupdate</th><td><a href="<%= user_linkupdate %>">user_linkupdate</a></td></tr>
<tr><th>user_username</th><td><%= user_username %></td></tr>
<tr><th>user_first</th><td><%= user_first %></td></tr>
<tr><th>user_middle</th><td><%= user_middle %></td></tr>
<tr><th>user_last</th><td><%= user_last %></td></tr>
<tr><th>user_diskquota</th><td><%= user_diskquota %></td></tr>
<tr><th>user_diskusage</th><td><%= user_diskusage %></td></tr>
<tr><th>user_lastlogindate</th><td><%= user_lastlogindate %></td></tr>
<tr><th>user_password</th><td><%= user_password %></td></tr>
<tr><th>user_classid</th><td><%= user_classid %></td></tr>
<tr><th>user_classname</th><td><%= user_classname %></td></tr>
<tr><th>user_isnew</th><td><%= user_isnew %></td></tr>
<tr><th>user_ismanager</th><td><%= user_ismanager %></td></tr>
<tr><th>user_isadmin</th><td><%= user_isadmin %></td></tr>
</table>
<form method="post" action="<%= user_linkupdate %>">
<input type="hidden" name="IDDomain" value="<%= request.getParameter("IDDomain") == null ? "" : request.getParameter("IDDomain") %>">
<input type="hidden" name="IDFolder" value="<%= request.getParameter("IDFolder") == null ? "" : request.getParameter("IDFolder") %>">
<input type="hidden" name="IDItem" value="<%= user_id %>">
<label>User name <input type="text" name="UserName" value="<%= user_username == null ? "" : user_username %>"></label><br>
<label>First name <input type="text" name="first" value="<%= user_first == null ? "" : user_first %>"></label><br>
<label>Middle name <input type="text" name="middle" value="<%= user_middle == null ? "" : user_middle %>"></label><br>
<label>Last name <input type="text" name="last" value="<%= user_last == null ? "" : user_last %>"></label><br>
<label>Disk quota <input type="text" name="UserDiskQuota" value="<%= user_diskquota %>"></label><br>
<label>User class <select name="UserClassId"><dn:userClassList><option value="<%= usertypelist_id %>"><%= usertypelist_name %></option></dn:userClassList></select></label><br>
<label>Password <input type="password" name="Password1" value="<%= user_password == null ? "" : user_password %>"></label><br>
<label>again <input type="password" name="Password2" value="<%= user_password == null ? "" : user_password %>"></label><br>
<button type="submit">OK</button>

</form>
</dn:user>
</body>
</html>
