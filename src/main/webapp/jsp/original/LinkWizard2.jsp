<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Link to a shared folder</title></head>
<body>
<h1>Link to a shared folder</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<form method="post" action="<%= request.getContextPath() %>/manage.do">
<input type="hidden" name="Action" value="CreateLink2">
<input type="hidden" name="GroupName" value="<%= request.getParameter("GroupName") == null ? "" : request.getParameter("GroupName") %>">
<input type="hidden" name="shareowner" value="<%= request.getAttribute("Manage_shareowner") %>">
<dn:objectList>
<dn:share>
<table class="share">
<tr><th>share_name</th><td><%= share_name %></td></tr>
<tr><th>share_accesspassword</th><td><%= share_accesspassword %></td></tr>
<tr><th>share_isaccessall</th><td><%= share_isaccessall %></td></tr>
<tr><th>share_isaccesspublic</th><td><%= share_isaccesspublic %></td></tr>
<tr><th>share_isaccesspublicallowed</th><td><%= share_isaccesspublicallowed %></td></tr>
<tr><th>share_isaccesspassword</th><td><%= share_isaccesspassword %></td></tr>
<tr><th>share_isaccessusers</th><td><%= share_isaccessusers %></td></tr>
<tr><th>share_isnew</th><td><%= share_isnew %></td></tr>
<tr><th>share_usersol</th><td><%= share_usersol %></td></tr>
</table>
<label><input type="radio" name="sharename" value="<%= share_name %>"> this share</label>
</dn:share>
</dn:objectList>
<label>Password <input type="password" name="password"></label><br>
<label>Name of the link <input type="text" name="newlinkname"></label><br>
<button type="submit">Create</button>

</form>
</body>
</html>
