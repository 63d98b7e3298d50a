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
<tr><th>email_hashtmlbody</th><td><%= email_hashtmlbody %></td></tr>
<tr><th>email_date</th><td><%= email_date %></td></tr>
<tr><th>email_isread</th><td><%= email_isread %></td></tr>
<tr><th>email_hasattachments</th><td><%= email_hasattachments %></td></tr>
<tr><th>email_linkview</th><td><a href="<%= email_linkview %>">email_linkview</a></td></tr>
<tr><th>email_linkdelete</th><td><a href="<%= email_linkdelete %>">email_linkdelete</a></td></tr>
<tr><th>email_linkmarkasspam</th><td><a href="<%= email_linkmarkasspam %>">email_linkmarkasspam</a></td></tr>
<tr><th>email_linkmarkasnotspam</th><td><a href="<%= email_linkmarkasnotspam %>">email_linkmarkasnotspam</a></td></tr>
<tr><th>email_linkreply</th><td><a href="<%= email_linkreply %>">email_linkreply</a></td></tr>
<tr><th>email_linkreplyall</th><td><a href="<%= email_linkreplyall %>">email_linkreplyall</a></td></tr>
<tr><th>email_linkforward</th><td><a href="<%= email_linkforward %>">email_linkforward</a></td></tr>
<tr><th>email_linkedit</th><td><a href="<%= email_linkedit %>">email_linkedit</a></td></tr>
<tr><th>email_linksend</th><td><a href="<%= email_linksend %>">email_linksend</a></td></tr>
<tr><th>email_issent</th><td><%= email_issent %></td></tr>
<tr><th>email_israwbody</th><td><%= email_israwbody %></td></tr>
</table>
<p>To:</p><dn:emailAddressList field="<%= email_to %>">
<table class="emailAddressList">
<tr><th>emailaddresslist_iterationcounter</th><td><%= emailaddresslist_iterationcounter %></td></tr>
</table>
<dn:emailAddress>
<table class="emailAddress">
<tr><th>emailaddress_name</th><td><%= emailaddress_name %></td></tr>
<tr><th>emailaddress_address</th><td><%= emailaddress_address %></td></tr>
<tr><th>emailaddress_hasname</th><td><%= emailaddress_hasname %></td></tr>
<tr><th>emailaddress_iswellformed</th><td><%= emailaddress_iswellformed %></td></tr>
<tr><th>emailaddress_linkviewcontact</th><td><a href="<%= emailaddress_linkviewcontact %>">emailaddress_linkviewcontact</a></td></tr>
</table>
</dn:emailAddress>
</dn:emailAddressList>
<p>Cc:</p><dn:emailAddressList field="<%= email_cc %>">
<table class="emailAddressList">
<tr><th>emailaddresslist_iterationcounter</th><td><%= emailaddresslist_iterationcounter %></td></tr>
</table>
<dn:emailAddress>
<table class="emailAddress">
<tr><th>emailaddress_name</th><td><%= emailaddress_name %></td></tr>
<tr><th>emailaddress_address</th><td><%= emailaddress_address %></td></tr>
<tr><th>emailaddress_hasname</th><td><%= emailaddress_hasname %></td></tr>
<tr><th>emailaddress_iswellformed</th><td><%= emailaddress_iswellformed %></td></tr>
<tr><th>emailaddress_linkviewcontact</th><td><a href="<%= emailaddress_linkviewcontact %>">emailaddress_linkviewcontact</a></td></tr>
</table>
</dn:emailAddress>
</dn:emailAddressList>
</dn:email>
<% if (request.getAttribute("Mail_HTML") != null) { %><div><%= request.getAttribute("Mail_HTML") %></div><% } %>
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
