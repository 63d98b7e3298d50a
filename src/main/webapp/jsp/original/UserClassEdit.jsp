<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>User class</title></head>
<body>
<h1>User class</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:userClass>
<table class="userClass">
<tr><th>userclass_isnew</th><td><%= userclass_isnew %></td></tr>
<tr><th>userclass_id</th><td><%= userclass_id %></td></tr>
<tr><th>userclass_name</th><td><%= userclass_name %></td></tr>
<tr><th>userclass_linkedit</th><td><a href="<%= userclass_linkedit %>">userclass_linkedit</a></td></tr>
<tr><th>userclass_linkdelete</th><td><a href="<%= userclass_linkdelete %>">userclass_linkdelete</a></td></tr>
<tr><th>userclass_linkupdate</th><td><a href="<%= userclass_linkupdate %>">userclass_linkupdate</a></td></tr>
</table>
<form method="post" action="<%= userclass_linkupdate %>">
<input type="hidden" name="IDDomain" value="<%= request.getParameter("IDDomain") == null ? "" : request.getParameter("IDDomain") %>">
<input type="hidden" name="IDItem" value="<%= userclass_id %>">
<label>Name <input type="text" name="UserClassName" value="<%= userclass_name == null ? "" : userclass_name %>"></label><br>
<dn:userPermissionList><label><input type="checkbox" name="select_<%= userpermissionlist_id %>" value="on"<% if (userpermissionlist_isenabled.booleanValue()) { %> checked<% } %>> <%= userpermissionlist_description %></label><br></dn:userPermissionList>
<button type="submit">OK</button>

</form>
</dn:userClass>
</body>
</html>
