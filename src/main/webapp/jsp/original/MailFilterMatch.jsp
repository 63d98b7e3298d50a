<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Filter condition</title></head>
<body>
<h1>Filter condition</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:mailFilterMatch>
<table class="mailFilterMatch">
<tr><th>mailfiltermatch_id</th><td><%= mailfiltermatch_id %></td></tr>
<tr><th>mailfiltermatch_matchfield</th><td><%= mailfiltermatch_matchfield %></td></tr>
<tr><th>mailfiltermatch_matchtext</th><td><%= mailfiltermatch_matchtext %></td></tr>
<tr><th>mailfiltermatch_isnew</th><td><%= mailfiltermatch_isnew %></td></tr>
<tr><th>mailfiltermatch_linkedit</th><td><a href="<%= mailfiltermatch_linkedit %>">mailfiltermatch_linkedit</a></td></tr>
<tr><th>mailfiltermatch_linkdelete</th><td><a href="<%= mailfiltermatch_linkdelete %>">mailfiltermatch_linkdelete</a></td></tr>
<tr><th>mailfiltermatch_linkupdate</th><td><a href="<%= mailfiltermatch_linkupdate %>">mailfiltermatch_linkupdate</a></td></tr>
</table>
<form method="post" action="<%= mailfiltermatch_linkupdate %>">
<input type="hidden" name="IDFolder" value="<%= request.getParameter("IDFolder") == null ? "" : request.getParameter("IDFolder") %>">
<input type="hidden" name="IDItem" value="<%= mailfiltermatch_id %>">
<% int filterField = mailfiltermatch_matchfield.intValue(); %>
<label>Field <select name="FilterMatchType"><%@ include file="FilterFieldOptions.jspf" %></select></label><br>
<label>Text <input type="text" name="FilterMatchText" value="<%= mailfiltermatch_matchtext == null ? "" : mailfiltermatch_matchtext %>"></label><br>
<button type="submit">OK</button>

</form>
</dn:mailFilterMatch>
</body>
</html>
