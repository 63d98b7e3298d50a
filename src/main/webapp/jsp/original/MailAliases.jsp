<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Mail aliases</title></head>
<body>
<h1>Mail aliases</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:mailAliasGroup>
<table class="mailAliasGroup">
<tr><th>mailaliasgroup_id</th><td><%= mailaliasgroup_id %></td></tr>
<tr><th>mailaliasgroup_linkcreate</th><td><a href="<%= mailaliasgroup_linkcreate %>">mailaliasgroup_linkcreate</a></td></tr>
<tr><th>mailaliasgroup_linkdeleteselected</th><td><a href="<%= mailaliasgroup_linkdeleteselected %>">mailaliasgroup_linkdeleteselected</a></td></tr>
</table>
<form method="post" action="">
<dn:objectList>
<dn:mailAlias>
<table class="mailAlias">
<tr><th>mailalias_id</th><td><%= mailalias_id %></td></tr>
<tr><th>mailalias_linkdelete</th><td><a href="<%= mailalias_linkdelete %>">mailalias_linkdelete</a></td></tr>
<tr><th>mailalias_linkedit</th><td><a href="<%= mailalias_linkedit %>">mailalias_linkedit</a></td></tr>
<tr><th>mailalias_linkupdate</th><td><a href="<%= mailalias_linkupdate %>">mailalias_linkupdate</a></td></tr>
<tr><th>mailalias_username</th><td><%= mailalias_username %></td></tr>
<tr><th>mailalias_alias</th><td><%= mailalias_alias %></td></tr>
<tr><th>mailalias_isnew</th><td><%= mailalias_isnew %></td></tr>
</table>
<p><input type="checkbox" name="select_<%= mailalias_id %>" value="on"></p>
</dn:mailAlias>
</dn:objectList>

<button type="submit" formaction="<%= mailaliasgroup_linkdeleteselected %>">Delete selected</button>
</form>
</dn:mailAliasGroup>
</body>
</html>
