<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Message board</title></head>
<body>
<h1>Message board</h1>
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
<dn:messageBoard>
<table class="messageBoard">
<tr><th>messageboard_id</th><td><%= messageboard_id %></td></tr>
<tr><th>messageboard_linkview</th><td><a href="<%= messageboard_linkview %>">messageboard_linkview</a></td></tr>
<tr><th>messageboard_linkcompose</th><td><a href="<%= messageboard_linkcompose %>">messageboard_linkcompose</a></td></tr>
<tr><th>messageboard_linkdeleteselected</th><td><a href="<%= messageboard_linkdeleteselected %>">messageboard_linkdeleteselected</a></td></tr>
<tr><th>messageboard_linkmarkselectedread</th><td><a href="<%= messageboard_linkmarkselectedread %>">messageboard_linkmarkselectedread</a></td></tr>
<tr><th>messageboard_linkmarkselectedunread</th><td><a href="<%= messageboard_linkmarkselectedunread %>">messageboard_linkmarkselectedunread</a></td></tr>
<tr><th>messageboard_canpost</th><td><%= messageboard_canpost %></td></tr>
<tr><th>messageboard_candelete</th><td><%= messageboard_candelete %></td></tr>
<tr><th>messageboard_name</th><td><%= messageboard_name %></td></tr>
<tr><th>messageboard_numnew</th><td><%= messageboard_numnew %></td></tr>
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
<dn:objectList>
<% if (objectlist_isitem.booleanValue()) { %><dn:message>
<table class="message">
<tr><th>message_id</th><td><%= message_id %></td></tr>
<tr><th>message_fromname</th><td><%= message_fromname %></td></tr>
<tr><th>message_fromusername</th><td><%= message_fromusername %></td></tr>
<tr><th>message_subject</th><td><%= message_subject %></td></tr>
<tr><th>message_body</th><td><%= message_body %></td></tr>
<tr><th>message_hashtmlbody</th><td><%= message_hashtmlbody %></td></tr>
<tr><th>message_htmlbody</th><td><%= message_htmlbody %></td></tr>
<tr><th>message_date</th><td><%= message_date %></td></tr>
<tr><th>message_isread</th><td><%= message_isread %></td></tr>
<tr><th>message_hasattachments</th><td><%= message_hasattachments %></td></tr>
<tr><th>message_linkview</th><td><a href="<%= message_linkview %>">message_linkview</a></td></tr>
<tr><th>message_linkdelete</th><td><a href="<%= message_linkdelete %>">message_linkdelete</a></td></tr>
<tr><th>message_linkreply</th><td><a href="<%= message_linkreply %>">message_linkreply</a></td></tr>
</table>
<p><input type="checkbox" name="select_<%= message_id %>" value="on"></p>
</dn:message><% } %>
</dn:objectList>

<button type="submit" formaction="<%= messageboard_linkdeleteselected %>">Delete selected</button>
<button type="submit" formaction="<%= messageboard_linkmarkselectedread %>">Mark read</button>
<button type="submit" formaction="<%= messageboard_linkmarkselectedunread %>">Mark unread</button>
</form>
</dn:messageBoard>
</body>
</html>
