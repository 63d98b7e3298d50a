<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Mail filters</title></head>
<body>
<h1>Mail filters</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:mailFilterGroup>
<table class="mailFilterGroup">
<tr><th>mailfiltergroup_id</th><td><%= mailfiltergroup_id %></td></tr>
<tr><th>mailfiltergroup_linkcreate</th><td><a href="<%= mailfiltergroup_linkcreate %>">mailfiltergroup_linkcreate</a></td></tr>
<tr><th>mailfiltergroup_linkdeleteselected</th><td><a href="<%= mailfiltergroup_linkdeleteselected %>">mailfiltergroup_linkdeleteselected</a></td></tr>
</table>
<form method="post" action="">
<dn:objectList>
<dn:mailFilter>
<table class="mailFilter">
<tr><th>mailfilter_id</th><td><%= mailfilter_id %></td></tr>
<tr><th>mailfilter_priority</th><td><%= mailfilter_priority %></td></tr>
<tr><th>mailfilter_stop</th><td><%= mailfilter_stop %></td></tr>
<tr><th>mailfilter_name</th><td><%= mailfilter_name %></td></tr>
<tr><th>mailfilter_isnew</th><td><%= mailfilter_isnew %></td></tr>
<tr><th>mailfilter_linkedit</th><td><a href="<%= mailfilter_linkedit %>">mailfilter_linkedit</a></td></tr>
<tr><th>mailfilter_linkcreate</th><td><a href="<%= mailfilter_linkcreate %>">mailfilter_linkcreate</a></td></tr>
<tr><th>mailfilter_linkdelete</th><td><a href="<%= mailfilter_linkdelete %>">mailfilter_linkdelete</a></td></tr>
<tr><th>mailfilter_linkupdate</th><td><a href="<%= mailfilter_linkupdate %>">mailfilter_linkupdate</a></td></tr>
<tr><th>mailfilter_linkcreatematch</th><td><a href="<%= mailfilter_linkcreatematch %>">mailfilter_linkcreatematch</a></td></tr>
<tr><th>mailfilter_linkmovedown</th><td><a href="<%= mailfilter_linkmovedown %>">mailfilter_linkmovedown</a></td></tr>
<tr><th>mailfilter_linkmoveup</th><td><a href="<%= mailfilter_linkmoveup %>">mailfilter_linkmoveup</a></td></tr>
</table>
<p><input type="checkbox" name="select_<%= mailfilter_id %>" value="on"></p>
</dn:mailFilter>
</dn:objectList>

<button type="submit" formaction="<%= mailfiltergroup_linkdeleteselected %>">Delete selected</button>
</form>
</dn:mailFilterGroup>
</body>
</html>
