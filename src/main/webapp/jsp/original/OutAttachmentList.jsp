<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Attachments</title></head>
<body>
<h1>Attachments</h1>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:outAttachmentGroup>
<table class="outAttachmentGroup">
<tr><th>outattachmentgroup_linkaddcontacts</th><td><a href="<%= outattachmentgroup_linkaddcontacts %>">outattachmentgroup_linkaddcontacts</a></td></tr>
<tr><th>outattachmentgroup_linkaddfiles</th><td><a href="<%= outattachmentgroup_linkaddfiles %>">outattachmentgroup_linkaddfiles</a></td></tr>
<tr><th>outattachmentgroup_linkuploadfiles</th><td><a href="<%= outattachmentgroup_linkuploadfiles %>">outattachmentgroup_linkuploadfiles</a></td></tr>
<tr><th>outattachmentgroup_linkpickcontacts</th><td><a href="<%= outattachmentgroup_linkpickcontacts %>">outattachmentgroup_linkpickcontacts</a></td></tr>
<tr><th>outattachmentgroup_linkpicklocalfiles</th><td><a href="<%= outattachmentgroup_linkpicklocalfiles %>">outattachmentgroup_linkpicklocalfiles</a></td></tr>
<tr><th>outattachmentgroup_linkpickremotefiles</th><td><a href="<%= outattachmentgroup_linkpickremotefiles %>">outattachmentgroup_linkpickremotefiles</a></td></tr>
<tr><th>outattachmentgroup_linkaddpersonalinfo</th><td><a href="<%= outattachmentgroup_linkaddpersonalinfo %>">outattachmentgroup_linkaddpersonalinfo</a></td></tr>
<tr><th>outattachmentgroup_linkview</th><td><a href="<%= outattachmentgroup_linkview %>">outattachmentgroup_linkview</a></td></tr>
<tr><th>outattachmentgroup_attachmentskey</th><td><%= outattachmentgroup_attachmentskey %></td></tr>
</table>
<dn:objectList>
<dn:outAttachment>
<table class="outAttachment">
<tr><th>outattachment_name</th><td><%= outattachment_name %></td></tr>
<tr><th>outattachment_type</th><td><%= outattachment_type %></td></tr>
<tr><th>outattachment_size</th><td><%= outattachment_size %></td></tr>
<tr><th>outattachment_linkdelete</th><td><a href="<%= outattachment_linkdelete %>">outattachment_linkdelete</a></td></tr>
</table>
</dn:outAttachment>
</dn:objectList>
</dn:outAttachmentGroup>
</body>
</html>
