<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Upload files</title></head>
<body>
<h1>Upload files</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:fileFolder>
<table class="fileFolder">
<tr><th>filefolder_id</th><td><%= filefolder_id %></td></tr>
<tr><th>filefolder_linkview</th><td><a href="<%= filefolder_linkview %>">filefolder_linkview</a></td></tr>
<tr><th>filefolder_linkdeleteselected</th><td><a href="<%= filefolder_linkdeleteselected %>">filefolder_linkdeleteselected</a></td></tr>
<tr><th>filefolder_linkcopyselected</th><td><a href="<%= filefolder_linkcopyselected %>">filefolder_linkcopyselected</a></td></tr>
<tr><th>filefolder_linkmoveselected</th><td><a href="<%= filefolder_linkmoveselected %>">filefolder_linkmoveselected</a></td></tr>
<tr><th>filefolder_linkupload</th><td><a href="<%= filefolder_linkupload %>">filefolder_linkupload</a></td></tr>
<tr><th>filefolder_linkdoupload</th><td><a href="<%= filefolder_linkdoupload %>">filefolder_linkdoupload</a></td></tr>
<tr><th>filefolder_canwrite</th><td><%= filefolder_canwrite %></td></tr>
<tr><th>filefolder_modifieddate</th><td><%= filefolder_modifieddate %></td></tr>
<tr><th>filefolder_name</th><td><%= filefolder_name %></td></tr>
<tr><th>filefolder_path</th><td><%= filefolder_path %></td></tr>
<tr><th>filefolder_description</th><td><%= filefolder_description %></td></tr>
<tr><th>filefolder_islocked</th><td><%= filefolder_islocked %></td></tr>
<tr><th>filefolder_islockedbythisuser</th><td><%= filefolder_islockedbythisuser %></td></tr>
<tr><th>filefolder_canunlock</th><td><%= filefolder_canunlock %></td></tr>
<tr><th>filefolder_lockowner</th><td><%= filefolder_lockowner %></td></tr>
<tr><th>filefolder_lockdate</th><td><%= filefolder_lockdate %></td></tr>
<tr><th>filefolder_linklock</th><td><a href="<%= filefolder_linklock %>">filefolder_linklock</a></td></tr>
<tr><th>filefolder_linkunlock</th><td><a href="<%= filefolder_linkunlock %>">filefolder_linkunlock</a></td></tr>
<tr><th>filefolder_linklockselected</th><td><a href="<%= filefolder_linklockselected %>">filefolder_linklockselected</a></td></tr>
<tr><th>filefolder_linkunlockselected</th><td><a href="<%= filefolder_linkunlockselected %>">filefolder_linkunlockselected</a></td></tr>
</table>
<form method="post" action="<%= filefolder_linkdoupload %>" enctype="multipart/form-data">
<label>File <input type="file" name="File1"></label><br>
<label>File <input type="file" name="File2"></label><br>
<label>File <input type="file" name="File3"></label><br>
<button type="submit">Upload</button>

</form>
</dn:fileFolder>
</body>
</html>
