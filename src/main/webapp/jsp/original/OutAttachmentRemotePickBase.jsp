<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Attach stored files</title></head>
<body>
<h1>Attach stored files</h1>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<form method="post" action="<%= request.getContextPath() %>/attachment.do">
<input type="hidden" name="Action" value="StoreFiles">
<input type="hidden" name="AttachmentsKey" value="<%= request.getParameter("AttachmentsKey") == null ? "" : request.getParameter("AttachmentsKey") %>">
<input type="hidden" name="IDFolder" value="<%= request.getParameter("IDFolder") == null ? "" : request.getParameter("IDFolder") %>">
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
<tr><th>filefolder_linkview</th><td><a href="<%= filefolder_linkview %>&CustomPage=/OutAttachmentRemotePickBase.jsp">filefolder_linkview</a></td></tr>
<tr><th>filefolder_name</th><td><%= filefolder_name %></td></tr>
</table>
</dn:fileFolder><% } %>
</dn:objectList>
<button type="submit">Attach</button>

</form>
</body>
</html>
