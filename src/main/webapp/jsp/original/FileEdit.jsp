<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Edit file</title></head>
<body>
<h1>Edit file</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:file>
<table class="file">
<tr><th>file_fullname</th><td><%= file_fullname %></td></tr>
<tr><th>file_modifieddate</th><td><%= file_modifieddate %></td></tr>
<tr><th>file_size</th><td><%= file_size %></td></tr>
<tr><th>file_linkdownload</th><td><a href="<%= file_linkdownload %>">file_linkdownload</a></td></tr>
<tr><th>file_linkopen</th><td><a href="<%= file_linkopen %>">file_linkopen</a></td></tr>
<tr><th>file_islocked</th><td><%= file_islocked %></td></tr>
<tr><th>file_islockedbythisuser</th><td><%= file_islockedbythisuser %></td></tr>
<tr><th>file_canunlock</th><td><%= file_canunlock %></td></tr>
<tr><th>file_lockowner</th><td><%= file_lockowner %></td></tr>
<tr><th>file_lockdate</th><td><%= file_lockdate %></td></tr>
<tr><th>file_linklock</th><td><a href="<%= file_linklock %>">file_linklock</a></td></tr>
<tr><th>file_linkunlock</th><td><a href="<%= file_linkunlock %>">file_linkunlock</a></td></tr>
<tr><th>file_linkedit</th><td><a href="<%= file_linkedit %>">file_linkedit</a></td></tr>
<tr><th>file_ishtml</th><td><%= file_ishtml %></td></tr>
<tr><th>file_linkview</th><td><a href="<%= file_linkview %>">file_linkview</a></td></tr>
<tr><th>file_linkviewwithcontent</th><td><a href="<%= file_linkviewwithcontent %>">file_linkviewwithcontent</a></td></tr>
<tr><th>file_linkupdate</th><td><a href="<%= file_linkupdate %>">file_linkupdate</a></td></tr>
<tr><th>file_linkdelete</th><td><a href="<%= file_linkdelete %>">file_linkdelete</a></td></tr>
<tr><th>file_name</th><td><%= file_name %></td></tr>
<tr><th>file_extension</th><td><%= file_extension %></td></tr>
</table>
<form method="post" action="<%= file_linkupdate.replaceFirst("&ItemName=[^&]*", "") %>">
<input type="hidden" name="ItemName" value="<%= file_fullname %>">
<label>Name <input type="text" name="file_fullname" value="<%= file_fullname %>"></label><br>
<button type="submit">OK</button>

</form>
</dn:file>
</body>
</html>
