<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Mail found</title></head>
<body>
<h1>Mail found</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:objectBlockNav>
<table class="objectBlockNav">
<tr><th>objectblocknavigation_startindex</th><td><%= objectblocknavigation_startindex %></td></tr>
<tr><th>objectblocknavigation_endindex</th><td><%= objectblocknavigation_endindex %></td></tr>
<tr><th>objectblocknavigation_total</th><td><%= objectblocknavigation_total %></td></tr>
<tr><th>objectblocknavigation_linkprevblock</th><td><a href="<%= objectblocknavigation_linkprevblock %>">objectblocknavigation_linkprevblock</a></td></tr>
<tr><th>objectblocknavigation_linknextblock</th><td><a href="<%= objectblocknavigation_linknextblock %>">objectblocknavigation_linknextblock</a></td></tr>
<tr><th>objectblocknavigation_currentblocksize</th><td><%= objectblocknavigation_currentblocksize %></td></tr>
<tr><th>objectblocknavigation_actualblocksize</th><td><%= objectblocknavigation_actualblocksize %></td></tr>
<tr><th>objectblocknavigation_linkresizeblock</th><td><a href="<%= objectblocknavigation_linkresizeblock %>">objectblocknavigation_linkresizeblock</a></td></tr>
<tr><th>objectblocknavigation_hasnextblock</th><td><%= objectblocknavigation_hasnextblock %></td></tr>
<tr><th>objectblocknavigation_hasprevblock</th><td><%= objectblocknavigation_hasprevblock %></td></tr>
</table>
</dn:objectBlockNav>
<dn:path>
<table class="path">
<tr><th>path_linkview</th><td><a href="<%= path_linkview %>">path_linkview</a></td></tr>
<tr><th>path_name</th><td><%= path_name %></td></tr>
<tr><th>path_haslink</th><td><%= path_haslink %></td></tr>
<tr><th>path_islast</th><td><%= path_islast %></td></tr>
<tr><th>path_isfirst</th><td><%= path_isfirst %></td></tr>
</table>
</dn:path>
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
<tr><th>emailfolder_linkimport</th><td><form method="post" enctype="multipart/form-data" action="<%= emailfolder_linkimport %>"><label>Mail folder file <input type="file" name="File1"></label> <button type="submit">Import</button></form></td></tr>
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
<form method="post" action="">
<dn:columnSort column="date">
<table class="columnSort">
<tr><th>columnsort_currentsorting</th><td><%= columnsort_currentsorting %></td></tr>
<tr><th>columnsort_linksortascending</th><td><a href="<%= columnsort_linksortascending %>">columnsort_linksortascending</a></td></tr>
<tr><th>columnsort_linksortdescending</th><td><a href="<%= columnsort_linksortdescending %>">columnsort_linksortdescending</a></td></tr>
<tr><th>columnsort_linktogglesorting</th><td><a href="<%= columnsort_linktogglesorting %>">columnsort_linktogglesorting</a></td></tr>
</table>
</dn:columnSort>
<dn:columnSort column="author">
<table class="columnSort">
<tr><th>columnsort_currentsorting</th><td><%= columnsort_currentsorting %></td></tr>
<tr><th>columnsort_linksortascending</th><td><a href="<%= columnsort_linksortascending %>">columnsort_linksortascending</a></td></tr>
<tr><th>columnsort_linksortdescending</th><td><a href="<%= columnsort_linksortdescending %>">columnsort_linksortdescending</a></td></tr>
<tr><th>columnsort_linktogglesorting</th><td><a href="<%= columnsort_linktogglesorting %>">columnsort_linktogglesorting</a></td></tr>
</table>
</dn:columnSort>
<dn:columnSort column="to">
<table class="columnSort">
<tr><th>columnsort_currentsorting</th><td><%= columnsort_currentsorting %></td></tr>
<tr><th>columnsort_linksortascending</th><td><a href="<%= columnsort_linksortascending %>">columnsort_linksortascending</a></td></tr>
<tr><th>columnsort_linksortdescending</th><td><a href="<%= columnsort_linksortdescending %>">columnsort_linksortdescending</a></td></tr>
<tr><th>columnsort_linktogglesorting</th><td><a href="<%= columnsort_linktogglesorting %>">columnsort_linktogglesorting</a></td></tr>
</table>
</dn:columnSort>
<dn:objectList>
<% if (objectlist_isitem.booleanValue()) { %><dn:email>
<table class="email">
<tr><th>email_id</th><td><%= email_id %></td></tr>
<tr><th>email_fromname</th><td><%= email_fromname %></td></tr>
<tr><th>email_fromemail</th><td><%= email_fromemail %></td></tr>
<tr><th>email_toname</th><td><%= email_toname %></td></tr>
<tr><th>email_to</th><td><%= email_to %></td></tr>
<tr><th>email_cc</th><td><%= email_cc %></td></tr>
<tr><th>email_bcc</th><td><%= email_bcc %></td></tr>
<tr><th>email_hasbcc</th><td><%= email_hasbcc %></td></tr>
<tr><th>email_subject</th><td><%= email_subject %></td></tr>
<tr><th>email_body</th><td><%= email_body %></td></tr>
<tr><th>email_headers</th><td><%= email_headers %></td></tr>
<tr><th>email_htmlbody</th><td><%= email_htmlbody %></td></tr>
<tr><th>email_hashtmlbody</th><td><%= email_hashtmlbody %></td></tr>
<tr><th>email_date</th><td><%= email_date %></td></tr>
<tr><th>email_isread</th><td><%= email_isread %></td></tr>
<tr><th>email_hasattachments</th><td><%= email_hasattachments %></td></tr>
<tr><th>email_linkview</th><td><a href="<%= email_linkview %>">email_linkview</a></td></tr>
<tr><th>email_linkdelete</th><td><a href="<%= email_linkdelete %>">email_linkdelete</a></td></tr>
<tr><th>email_linkmarkasspam</th><td><a href="<%= email_linkmarkasspam %>">email_linkmarkasspam</a></td></tr>
<tr><th>email_linkmarkasnotspam</th><td><a href="<%= email_linkmarkasnotspam %>">email_linkmarkasnotspam</a></td></tr>
<tr><th>email_linkreply</th><td><a href="<%= email_linkreply %>">email_linkreply</a></td></tr>
<tr><th>email_linkreplyall</th><td><a href="<%= email_linkreplyall %>">email_linkreplyall</a></td></tr>
<tr><th>email_linkforward</th><td><a href="<%= email_linkforward %>">email_linkforward</a></td></tr>
<tr><th>email_linkedit</th><td><a href="<%= email_linkedit %>">email_linkedit</a></td></tr>
<tr><th>email_linksend</th><td><a href="<%= email_linksend %>">email_linksend</a></td></tr>
<tr><th>email_issent</th><td><%= email_issent %></td></tr>
<tr><th>email_israwbody</th><td><%= email_israwbody %></td></tr>
</table>
<p><input type="checkbox" name="select_<%= email_id %>" value="on"></p>
</dn:email><% } %>
</dn:objectList>
<% Object mailTree = session.getAttribute("Base_MailList"); pageContext.setAttribute("Mail_FolderTree", mailTree == null ? null : ((com.welrelor.freedom.model.TreeNode)mailTree).getDescendants()); %>
<label>Destination <select name="IDFolderDest"><dn:objectList listname="Mail_FolderTree" type="folders"><dn:emailFolderDestination><option value="<%= emailfolderdestination_folderid %>"><%= emailfolderdestination_foldername %></option></dn:emailFolderDestination></dn:objectList></select></label><br>

<button type="submit" formaction="<%= emailfolder_linkdeleteselected %>">Delete selected</button>
<button type="submit" formaction="<%= emailfolder_linkmarkselectedread %>">Mark read</button>
<button type="submit" formaction="<%= emailfolder_linkmarkselectedunread %>">Mark unread</button>
<button type="submit" formaction="<%= emailfolder_linkmarkselectedasspam %>">Mark as spam</button>
<button type="submit" formaction="<%= emailfolder_linkmoveselected %>">Move selected</button>
</form>
</dn:emailFolder>
</body>
</html>
