<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>New message</title></head>
<body>
<h1>New message</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:outAttachmentGroup>
<dn:messageBoardCompose>
<table class="messageBoardCompose">
<tr><th>messageboardcompose_isreply</th><td><%= messageboardcompose_isreply %></td></tr>
<tr><th>messageboardcompose_linkpost</th><td><a href="<%= messageboardcompose_linkpost %>">messageboardcompose_linkpost</a></td></tr>
</table>
<dn:message>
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
<% if (message_id.longValue() != 0) { %><tr><th>message_linkview</th><td><a href="<%= message_linkview %>">message_linkview</a></td></tr>
<tr><th>message_linkdelete</th><td><a href="<%= message_linkdelete %>">message_linkdelete</a></td></tr>
<tr><th>message_linkreply</th><td><a href="<%= message_linkreply %>">message_linkreply</a></td></tr><% } %>
</table>
<form method="post" action="<%= messageboardcompose_linkpost %>">
<input type="hidden" name="IDFolder" value="<%= request.getParameter("IDFolder") == null ? "" : request.getParameter("IDFolder") %>">
<input type="hidden" name="AttachmentsKey" value="<%= outattachmentgroup_attachmentskey %>">
<label>Subject <input type="text" name="Subject" value="<%= message_subject == null ? "" : message_subject %>"></label><br>
<label>Body<br><textarea name="Body" rows="10" cols="70"><%= message_body == null ? "" : message_body %></textarea></label><br>
<button type="submit">Post</button>

</form>
</dn:message>
</dn:messageBoardCompose>
<table class="outAttachmentGroup">
<tr><th>outattachmentgroup_linkaddcontacts</th><td><a href="<%= outattachmentgroup_linkaddcontacts %>" target="_blank">outattachmentgroup_linkaddcontacts</a></td></tr>
<tr><th>outattachmentgroup_linkaddfiles</th><td><a href="<%= outattachmentgroup_linkaddfiles %>" target="_blank">outattachmentgroup_linkaddfiles</a></td></tr>
<tr><th>outattachmentgroup_linkuploadfiles</th><td><a href="<%= outattachmentgroup_linkuploadfiles %>" target="_blank">outattachmentgroup_linkuploadfiles</a></td></tr>
<tr><th>outattachmentgroup_linkpickcontacts</th><td><a href="<%= outattachmentgroup_linkpickcontacts %>" target="_blank">outattachmentgroup_linkpickcontacts</a></td></tr>
<tr><th>outattachmentgroup_linkpicklocalfiles</th><td><a href="<%= outattachmentgroup_linkpicklocalfiles %>" target="_blank">outattachmentgroup_linkpicklocalfiles</a></td></tr>
<tr><th>outattachmentgroup_linkpickremotefiles</th><td><a href="<%= outattachmentgroup_linkpickremotefiles %>" target="_blank">outattachmentgroup_linkpickremotefiles</a></td></tr>
<tr><th>outattachmentgroup_linkaddpersonalinfo</th><td><a href="<%= outattachmentgroup_linkaddpersonalinfo %>" target="_blank">outattachmentgroup_linkaddpersonalinfo</a></td></tr>
<tr><th>outattachmentgroup_linkview</th><td><a href="<%= outattachmentgroup_linkview %>" target="_blank">outattachmentgroup_linkview</a></td></tr>
<tr><th>outattachmentgroup_attachmentskey</th><td><%= outattachmentgroup_attachmentskey %></td></tr>
</table>
<dn:objectList>
<dn:outAttachment>
<table class="outAttachment">
<tr><th>outattachment_name</th><td><%= outattachment_name %></td></tr>
<tr><th>outattachment_type</th><td><%= outattachment_type %></td></tr>
<tr><th>outattachment_size</th><td><%= outattachment_size %></td></tr>
<tr><th>outattachment_linkdelete</th><td><a href="<%= outattachment_linkdelete %>" target="_blank">outattachment_linkdelete</a></td></tr>
</table>
</dn:outAttachment>
</dn:objectList>
</dn:outAttachmentGroup>
</body>
</html>
