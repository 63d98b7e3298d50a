<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Files</title></head>
<body>
<h1>Files</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<%@ include file="ManageGroup.jspf" %>
<dn:path>
<table class="path">
<tr><th>path_linkview</th><td><a href="<%= path_linkview %>">path_linkview</a></td></tr>
<tr><th>path_name</th><td><%= path_name %></td></tr>
<tr><th>path_haslink</th><td><%= path_haslink %></td></tr>
<tr><th>path_islast</th><td><%= path_islast %></td></tr>
<tr><th>path_isfirst</th><td><%= path_isfirst %></td></tr>
</table>
</dn:path>
<form method="post" action="">

<dn:objectList>
<% if (objectlist_isitem.booleanValue()) { %><dn:file>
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
<p><input type="checkbox" name="select_<%= java.net.URLEncoder.encode(file_fullname, "UTF-8") %>" value="on"></p>
</dn:file><% } %><% if (objectlist_isfolder.booleanValue()) { %><dn:fileFolder>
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
</dn:fileFolder><% } %>
</dn:objectList>


</form>
</body>
</html>
