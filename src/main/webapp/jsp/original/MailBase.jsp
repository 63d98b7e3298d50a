<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Mail</title></head>
<body>
<h1>Mail</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<%@ include file="ManageGroup.jspf" %>
<dn:emailSearch>
<table class="emailSearch">
<tr><th>emailsearch_linknew</th><td><a href="<%= emailsearch_linknew %>">emailsearch_linknew</a></td></tr>
</table>
</dn:emailSearch>
<dn:emailBaseLinks>
<table class="emailBaseLinks">
<tr><th>emailbaselinks_linkdeletefolders</th><td><a href="<%= emailbaselinks_linkdeletefolders %>">emailbaselinks_linkdeletefolders</a></td></tr>
<tr><th>emailbaselinks_linkmovefolders</th><td><a href="<%= emailbaselinks_linkmovefolders %>">emailbaselinks_linkmovefolders</a></td></tr>
</table>
</dn:emailBaseLinks>
<p><a href="<%= request.getContextPath() %>/mail.do?Action=GetExternalAccounts">External accounts</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ListFilters">Filters</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ListAliases">Aliases</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=Compose">New message</a></p>
<form method="post" action="">
<dn:objectList type="folders">
<dn:emailFolder>
<table class="emailFolder">
<tr><th>emailfolder_id</th><td><%= emailfolder_id %></td></tr>
<tr><th>emailfolder_linkview</th><td><a href="<%= emailfolder_linkview %>">emailfolder_linkview</a></td></tr>
<tr><th>emailfolder_linkcompose</th><td><a href="<%= emailfolder_linkcompose %>">emailfolder_linkcompose</a></td></tr>
<tr><th>emailfolder_linkdeleteselected</th><td><a href="<%= emailfolder_linkdeleteselected %>">emailfolder_linkdeleteselected</a></td></tr>
<tr><th>emailfolder_linkmarkselectedread</th><td><a href="<%= emailfolder_linkmarkselectedread %>">emailfolder_linkmarkselectedread</a></td></tr>
<tr><th>emailfolder_linkmarkselectedunread</th><td><a href="<%= emailfolder_linkmarkselectedunread %>">emailfolder_linkmarkselectedunread</a></td></tr>
<tr><th>emailfolder_linkmoveselected</th><td><a href="<%= emailfolder_linkmoveselected %>">emailfolder_linkmoveselected</a></td></tr>
<tr><th>emailfolder_linkmarkselectedasspam</th><td><a href="<%= emailfolder_linkmarkselectedasspam %>">emailfolder_linkmarkselectedasspam</a></td></tr>
<tr><th>emailfolder_linkdeleteall</th><td><a href="<%= emailfolder_linkdeleteall %>">emailfolder_linkdeleteall</a></td></tr>
<tr><th>emailfolder_linkimport</th><td><label>Mail folder file <input type="file" name="File1" form="import_<%= emailfolder_id %>"></label> <button type="submit" form="import_<%= emailfolder_id %>">Import</button></td></tr>
<tr><th>emailfolder_name</th><td><%= emailfolder_name %></td></tr>
<tr><th>emailfolder_namepath</th><td><%= emailfolder_namepath %></td></tr>
<tr><th>emailfolder_description</th><td><%= emailfolder_description %></td></tr>
<tr><th>emailfolder_issystemfolder</th><td><%= emailfolder_issystemfolder %></td></tr>
<tr><th>emailfolder_isoutgoing</th><td><%= emailfolder_isoutgoing %></td></tr>
<tr><th>emailfolder_isinbox</th><td><%= emailfolder_isinbox %></td></tr>
<tr><th>emailfolder_issentbox</th><td><%= emailfolder_issentbox %></td></tr>
<tr><th>emailfolder_isdeleted</th><td><%= emailfolder_isdeleted %></td></tr>
<tr><th>emailfolder_isdrafts</th><td><%= emailfolder_isdrafts %></td></tr>
<tr><th>emailfolder_isspam</th><td><%= emailfolder_isspam %></td></tr>
<tr><th>emailfolder_arenewinchildren</th><td><%= emailfolder_arenewinchildren %></td></tr>
<tr><th>emailfolder_numnew</th><td><%= emailfolder_numnew %></td></tr>
</table>
<p><input type="checkbox" name="select_<%= emailfolder_id %>" value="on"></p>
</dn:emailFolder>
</dn:objectList>
<label>Destination <select name="IDFolderDest"><dn:objectList type="folders"><dn:emailFolderDestination><option value="<%= emailfolderdestination_folderid %>"><%= emailfolderdestination_foldername %></option></dn:emailFolderDestination></dn:objectList></select></label><br>

<button type="submit" formaction="<%= request.getContextPath() %>/mail.do?Action=DeleteFolders">Delete selected folders</button>
<button type="submit" formaction="<%= request.getContextPath() %>/mail.do?Action=MoveFolders">Move selected folders</button>
</form>
<dn:objectList type="folders"><dn:emailFolder><form id="import_<%= emailfolder_id %>" method="post" enctype="multipart/form-data" action="<%= emailfolder_linkimport %>"></form></dn:emailFolder></dn:objectList>
</body>
</html>
