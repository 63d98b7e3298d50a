<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Mail filter</title></head>
<body>
<h1>Mail filter</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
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
<form method="post" action="<%= mailfilter_linkupdate %>">
<input type="hidden" name="IDFolder" value="<%= mailfilter_id %>">
<label>Name <input type="text" name="FilterName" value="<%= mailfilter_name == null ? "" : mailfilter_name %>"></label><br>
<label><input type="checkbox" name="FilterStopProcessing" value="true" <% if (Boolean.TRUE.equals(mailfilter_stop)) { %>checked<% } %>> Stop after this filter</label><br>
<% if (mailfilter_isnew.booleanValue()) { %>
<% int filterField = 0, filterAction = 0; %>
<label>Field <select name="FilterMatchType"><%@ include file="FilterFieldOptions.jspf" %></select></label><br>
<label>Text <input type="text" name="FilterMatchText" value=""></label><br>
<label>Action <select name="FilterAction"><option value="">No action</option><%@ include file="FilterActionOptions.jspf" %></select></label><br>
<label>Destination <input type="text" name="FilterDestination" value=""></label><br>
<label>Address <input type="text" name="FilterActionParam1" value=""></label><br>
<label>Path <input type="text" name="FilterActionParam2" value=""></label><br>
<% } %>
<button type="submit">OK</button>

</form>
</dn:mailFilter>
<h2>Conditions</h2>
<dn:objectList listname="matches">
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
</dn:mailFilterMatch>
</dn:objectList>
<h2>Actions</h2>
<dn:objectList listname="actions">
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
</dn:mailFilterAction>
</dn:objectList>
</body>
</html>
