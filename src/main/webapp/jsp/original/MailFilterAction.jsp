<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Filter action</title></head>
<body>
<h1>Filter action</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:mailFilterAction>
<table class="mailFilterAction">
<tr><th>mailfilteraction_id</th><td><%= mailfilteraction_id %></td></tr>
<tr><th>mailfilteraction_action</th><td><%= mailfilteraction_action %></td></tr>
<tr><th>mailfilteraction_destination</th><td><%= mailfilteraction_destination %></td></tr>
<tr><th>mailfilteraction_param1</th><td><%= mailfilteraction_param1 %></td></tr>
<tr><th>mailfilteraction_param2</th><td><%= mailfilteraction_param2 %></td></tr>
<tr><th>mailfilteraction_isnew</th><td><%= mailfilteraction_isnew %></td></tr>
<tr><th>mailfilteraction_linkedit</th><td><a href="<%= mailfilteraction_linkedit %>">mailfilteraction_linkedit</a></td></tr>
<tr><th>mailfilteraction_linkdelete</th><td><a href="<%= mailfilteraction_linkdelete %>">mailfilteraction_linkdelete</a></td></tr>
<tr><th>mailfilteraction_linkupdate</th><td><a href="<%= mailfilteraction_linkupdate %>">mailfilteraction_linkupdate</a></td></tr>
</table>
<form method="post" action="<%= mailfilteraction_linkupdate %>">
<input type="hidden" name="IDFolder" value="<%= request.getParameter("IDFolder") == null ? "" : request.getParameter("IDFolder") %>">
<input type="hidden" name="IDItem" value="<%= mailfilteraction_id %>">
<% int filterAction = mailfilteraction_action.intValue(); %>
<label>Action <select name="FilterAction"><%@ include file="FilterActionOptions.jspf" %></select></label><br>
<label>Destination <input type="text" name="FilterDestination" value="<%= mailfilteraction_destination == null ? "" : mailfilteraction_destination %>"></label><br>
<label>Address <input type="text" name="FilterActionParam1" value="<%= mailfilteraction_param1 == null ? "" : mailfilteraction_param1 %>"></label><br>
<label>Path <input type="text" name="FilterActionParam2" value="<%= mailfilteraction_param2 == null ? "" : mailfilteraction_param2 %>"></label><br>
<button type="submit">OK</button>

</form>
</dn:mailFilterAction>
</body>
</html>
