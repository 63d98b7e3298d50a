<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Files</title></head>
<body>
<h1>Files</h1>
<p><dn:directFilesPath><% if (directfilespath_haslink.booleanValue()) { %><a href="<%= directfilespath_linkview %>"><%= directfilespath_name %></a><% } else { %><%= directfilespath_name %><% } %> / </dn:directFilesPath></p>
<table>
<dn:objectList>
<% if (objectlist_isfolder.booleanValue()) { %><dn:fileFolder><tr><td><a href="<%= filefolder_name %>/"><%= filefolder_name %>/</a></td><td></td><td><%= filefolder_modifieddate %></td></tr></dn:fileFolder><% } else { %><dn:file><tr><td><a href="<%= file_fullname %>"><%= file_fullname %></a></td><td><%= file_size %></td><td><%= file_modifieddate %></td></tr></dn:file><% } %>
</dn:objectList>
</table>
</body>
</html>
