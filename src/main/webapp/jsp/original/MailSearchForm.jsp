<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Search mail</title></head>
<body>
<h1>Search mail</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:emailSearch>
<table class="emailSearch">
<tr><th>emailsearch_linknew</th><td><a href="<%= emailsearch_linknew %>">emailsearch_linknew</a></td></tr>
<tr><th>emailsearch_linkexecute</th><td><a href="<%= emailsearch_linkexecute %>">emailsearch_linkexecute</a></td></tr>
</table>
<form method="post" action="<%= emailsearch_linkexecute %>">
<% String matchTypes = "<option value=\"0\" selected>contains</option><option value=\"1\">begins with</option><option value=\"2\">ends with</option><option value=\"3\">is exactly</option><option value=\"4\">does not contain</option>"; %>
<% String dateMatchTypes = "<option value=\"0\" selected>before</option><option value=\"1\">after</option><option value=\"2\">on or before</option><option value=\"3\">on or after</option><option value=\"4\">exactly at</option>"; %>
<label>From <input type="text" name="From"></label><br><label>match type <select name="MatchFrom"><%= matchTypes %></select></label><br>
<label>To <input type="text" name="To"></label><br><label>match type <select name="MatchTo"><%= matchTypes %></select></label><br>
<label>Subject <input type="text" name="Subject"></label><br><label>match type <select name="MatchSubject"><%= matchTypes %></select></label><br>
<label>Text <input type="text" name="Body"></label><br><label>match type <select name="MatchBody"><%= matchTypes %></select></label><br>
<label>Date from <input type="date" onchange="this.form.SearchDate1.value = isNaN(this.valueAsNumber) ? '' : this.valueAsNumber"><input type="hidden" name="SearchDate1"></label><br><label>match type <select name="MatchDate1"><%= dateMatchTypes %></select></label><br>
<label>Date to <input type="date" onchange="this.form.SearchDate2.value = isNaN(this.valueAsNumber) ? '' : this.valueAsNumber"><input type="hidden" name="SearchDate2"></label><br><label>match type <select name="MatchDate2"><%= dateMatchTypes %></select></label><br>
<% Object mailTree = session.getAttribute("Base_MailList"); pageContext.setAttribute("Mail_FolderTree", mailTree == null ? null : ((com.welrelor.freedom.model.TreeNode)mailTree).getDescendants()); %>
<p>Folders to search:</p>
<dn:objectList listname="Mail_FolderTree" type="folders">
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
<tr><th>emailfolder_linkimport</th><td><a href="<%= emailfolder_linkimport %>">emailfolder_linkimport</a></td></tr>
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
<button type="submit">Search</button>

</form>
</dn:emailSearch>
</body>
</html>
