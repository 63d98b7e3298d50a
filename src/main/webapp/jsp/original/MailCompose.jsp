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
<dn:emailCompose>
<table class="emailCompose">
<tr><th>emailcompose_isreply</th><td><%= emailcompose_isreply %></td></tr>
<tr><th>emailcompose_isforward</th><td><%= emailcompose_isforward %></td></tr>
<tr><th>emailcompose_linksend</th><td><a href="<%= emailcompose_linksend %>">emailcompose_linksend</a></td></tr>
<tr><th>emailcompose_linksave</th><td><a href="<%= emailcompose_linksave %>">emailcompose_linksave</a></td></tr>
</table>
<dn:email>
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
<% if (email_id.longValue() != 0) { %><tr><th>email_linkview</th><td><a href="<%= email_linkview %>">email_linkview</a></td></tr>
<tr><th>email_linkdelete</th><td><a href="<%= email_linkdelete %>">email_linkdelete</a></td></tr>
<tr><th>email_linkmarkasspam</th><td><a href="<%= email_linkmarkasspam %>">email_linkmarkasspam</a></td></tr>
<tr><th>email_linkmarkasnotspam</th><td><a href="<%= email_linkmarkasnotspam %>">email_linkmarkasnotspam</a></td></tr>
<tr><th>email_linkreply</th><td><a href="<%= email_linkreply %>">email_linkreply</a></td></tr>
<tr><th>email_linkreplyall</th><td><a href="<%= email_linkreplyall %>">email_linkreplyall</a></td></tr>
<tr><th>email_linkforward</th><td><a href="<%= email_linkforward %>">email_linkforward</a></td></tr>
<tr><th>email_linkedit</th><td><a href="<%= email_linkedit %>">email_linkedit</a></td></tr>
<tr><th>email_linksend</th><td><a href="<%= email_linksend %>">email_linksend</a></td></tr><% } %>
<tr><th>email_issent</th><td><%= email_issent %></td></tr>
<tr><th>email_israwbody</th><td><%= email_israwbody %></td></tr>
</table>
<form method="post" action="<%= emailcompose_linksend %>">
<input type="hidden" name="IDItem" value="<%= email_id %>">
<input type="hidden" name="AttachmentsKey" value="<%= outattachmentgroup_attachmentskey %>">
<label>To <input type="text" name="To" value="<%= email_to == null ? "" : email_to %>"></label><br>
<label>Cc <input type="text" name="Cc" value="<%= email_cc == null ? "" : email_cc %>"></label><br>
<label>Bcc <input type="text" name="Bcc" value="<%= email_bcc == null ? "" : email_bcc %>"></label><br>
<label>Subject <input type="text" name="Subject" value="<%= email_subject == null ? "" : email_subject %>"></label><br>
<label>Encoding <select name="Encoding"><option value="">Default</option><dn:mailEncodingList><option value="<%= mailencodinglist_name %>"><%= mailencodinglist_description %></option></dn:mailEncodingList></select></label><br>
<label>Body<br><textarea name="Body" rows="10" cols="70"><%= email_body == null ? "" : email_body %></textarea></label><br>
<button type="submit">Send</button>
<button type="submit" formaction="<%= emailcompose_linksave %>">Save as draft</button>
</form>
</dn:email>
</dn:emailCompose>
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
