<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Message</title></head>
<body>
<h1>Message</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:itemNav>
<table class="itemNav">
<% if (itemnavigation_hasprev.booleanValue()) { %><tr><th>itemnavigation_linkprev</th><td><a href="<%= itemnavigation_linkprev %>">itemnavigation_linkprev</a></td></tr><% } %>
<% if (itemnavigation_hasnext.booleanValue()) { %><tr><th>itemnavigation_linknext</th><td><a href="<%= itemnavigation_linknext %>">itemnavigation_linknext</a></td></tr><% } %>
<tr><th>itemnavigation_hasnext</th><td><%= itemnavigation_hasnext %></td></tr>
<tr><th>itemnavigation_hasprev</th><td><%= itemnavigation_hasprev %></td></tr>
<tr><th>itemnavigation_total</th><td><%= itemnavigation_total %></td></tr>
<tr><th>itemnavigation_currentindex</th><td><%= itemnavigation_currentindex %></td></tr>
</table>
</dn:itemNav>
<dn:message>
<table class="message">
<tr><th>message_id</th><td><%= message_id %></td></tr>
<tr><th>message_fromname</th><td><%= message_fromname %></td></tr>
<tr><th>message_fromusername</th><td><%= message_fromusername %></td></tr>
<tr><th>message_subject</th><td><%= message_subject %></td></tr>
<tr><th>message_body</th><td><%= message_body %></td></tr>
<tr><th>message_hashtmlbody</th><td><%= message_hashtmlbody %></td></tr>
<tr><th>message_date</th><td><%= message_date %></td></tr>
<tr><th>message_isread</th><td><%= message_isread %></td></tr>
<tr><th>message_hasattachments</th><td><%= message_hasattachments %></td></tr>
<tr><th>message_linkview</th><td><a href="<%= message_linkview %>">message_linkview</a></td></tr>
<tr><th>message_linkdelete</th><td><a href="<%= message_linkdelete %>">message_linkdelete</a></td></tr>
<tr><th>message_linkreply</th><td><a href="<%= message_linkreply %>">message_linkreply</a></td></tr>
</table>
</dn:message>
<dn:inAttachmentGroup>
<table class="inAttachmentGroup">
<tr><th>inattachmentgroup_hasattachments</th><td><%= inattachmentgroup_hasattachments %></td></tr>
</table>
<dn:objectList>
<dn:inAttachment>
<table class="inAttachment">
<tr><th>inattachment_name</th><td><%= inattachment_name %></td></tr>
<tr><th>inattachment_type</th><td><%= inattachment_type %></td></tr>
<tr><th>inattachment_size</th><td><%= inattachment_size %></td></tr>
<tr><th>inattachment_linkview</th><td><a href="<%= inattachment_linkview %>">inattachment_linkview</a></td></tr>
<tr><th>inattachment_linksave</th><td><a href="<%= inattachment_linksave %>">inattachment_linksave</a></td></tr>
<tr><th>inattachment_linkdownload</th><td><a href="<%= inattachment_linkdownload %>">inattachment_linkdownload</a></td></tr>
</table>
<form method="post" action="<%= inattachment_linksave.replaceFirst("&AttachmentName=[^&]*", "") %>">
<input type="hidden" name="AttachmentName" value="<%= inattachment_name %>">
<label>Save in folder id <input type="text" name="IDFolderDest"></label><br>
<button type="submit">Save</button>

</form>
</dn:inAttachment>
</dn:objectList>
</dn:inAttachmentGroup>
</body>
</html>
