<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Attach contacts</title></head>
<body>
<h1>Attach contacts</h1>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<form method="post" action="<%= request.getContextPath() %>/attachment.do">
<input type="hidden" name="Action" value="StoreContacts">
<input type="hidden" name="AttachmentsKey" value="<%= request.getParameter("AttachmentsKey") == null ? "" : request.getParameter("AttachmentsKey") %>">
<input type="hidden" name="IDFolder" value="<%= request.getParameter("IDFolder") == null ? "" : request.getParameter("IDFolder") %>">
<dn:objectList>
<% if (objectlist_isitem.booleanValue()) { %><dn:contact>
<table class="contact">
<tr><th>contact_id</th><td><%= contact_id %></td></tr>
<tr><th>contact_image</th><td><%= contact_image %></td></tr>
<tr><th>contact_hasimage</th><td><%= contact_hasimage %></td></tr>
<tr><th>contact_linkdelete</th><td><a href="<%= contact_linkdelete %>">contact_linkdelete</a></td></tr>
<tr><th>contact_linkedit</th><td><a href="<%= contact_linkedit %>">contact_linkedit</a></td></tr>
<tr><th>contact_linkview</th><td><a href="<%= contact_linkview %>">contact_linkview</a></td></tr>
<tr><th>contact_fullname</th><td><%= contact_fullname %></td></tr>
<tr><th>contact_fullemail</th><td><%= contact_fullemail %></td></tr>
<tr><th>contact_hasemail</th><td><%= contact_hasemail %></td></tr>
<tr><th>contact_primaryphone</th><td><%= contact_primaryphone %></td></tr>
<tr><th>contact_isuser</th><td><%= contact_isuser %></td></tr>
<tr><th>contact_linkupdate</th><td><a href="<%= contact_linkupdate %>">contact_linkupdate</a></td></tr>
<tr><th>contact_isnew</th><td><%= contact_isnew %></td></tr>
<tr><th>contact_first</th><td><%= contact_first %></td></tr>
<tr><th>contact_middle</th><td><%= contact_middle %></td></tr>
<tr><th>contact_last</th><td><%= contact_last %></td></tr>
<tr><th>contact_username</th><td><%= contact_username %></td></tr>
<tr><th>contact_email</th><td><%= contact_email %></td></tr>
<tr><th>contact_address1</th><td><%= contact_address1 %></td></tr>
<tr><th>contact_address2</th><td><%= contact_address2 %></td></tr>
<tr><th>contact_city</th><td><%= contact_city %></td></tr>
<tr><th>contact_state</th><td><%= contact_state %></td></tr>
<tr><th>contact_postcode</th><td><%= contact_postcode %></td></tr>
<tr><th>contact_country</th><td><%= contact_country %></td></tr>
<tr><th>contact_phone</th><td><%= contact_phone %></td></tr>
<tr><th>contact_mobile</th><td><%= contact_mobile %></td></tr>
<tr><th>contact_fax</th><td><%= contact_fax %></td></tr>
<tr><th>contact_company</th><td><%= contact_company %></td></tr>
<tr><th>contact_notes</th><td><%= contact_notes %></td></tr>
<tr><th>contact_wphone</th><td><%= contact_wphone %></td></tr>
<tr><th>contact_email2</th><td><%= contact_email2 %></td></tr>
<tr><th>contact_web</th><td><%= contact_web %></td></tr>
<tr><th>contact_hfax</th><td><%= contact_hfax %></td></tr>
<tr><th>contact_pager</th><td><%= contact_pager %></td></tr>
<tr><th>contact_waddress1</th><td><%= contact_waddress1 %></td></tr>
<tr><th>contact_waddress2</th><td><%= contact_waddress2 %></td></tr>
<tr><th>contact_wcity</th><td><%= contact_wcity %></td></tr>
<tr><th>contact_wstate</th><td><%= contact_wstate %></td></tr>
<tr><th>contact_wpostcode</th><td><%= contact_wpostcode %></td></tr>
<tr><th>contact_wcountry</th><td><%= contact_wcountry %></td></tr>
<tr><th>contact_jobtitle</th><td><%= contact_jobtitle %></td></tr>
<tr><th>contact_department</th><td><%= contact_department %></td></tr>
<tr><th>contact_custom1</th><td><%= contact_custom1 %></td></tr>
<tr><th>contact_custom2</th><td><%= contact_custom2 %></td></tr>
<tr><th>contact_custom3</th><td><%= contact_custom3 %></td></tr>
<tr><th>contact_custom4</th><td><%= contact_custom4 %></td></tr>
</table>
<p><input type="checkbox" name="select_<%= contact_id %>" value="on"></p>
</dn:contact><% } %><% if (objectlist_isfolder.booleanValue()) { %><dn:contactFolder>
<table class="contactFolder">
<tr><th>contactfolder_id</th><td><%= contactfolder_id %></td></tr>
<tr><th>contactfolder_linkview</th><td><a href="<%= contactfolder_linkview %>&CustomPage=/OutAttachmentContactPick.jsp">contactfolder_linkview</a></td></tr>
<tr><th>contactfolder_name</th><td><%= contactfolder_name %></td></tr>
</table>
</dn:contactFolder><% } %>
</dn:objectList>
<button type="submit">Attach</button>

</form>
</body>
</html>
