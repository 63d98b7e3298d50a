<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Contacts</title></head>
<body>
<h1>Contacts</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<%@ include file="ManageGroup.jspf" %>
<dn:objectBlockNav>
<table class="objectBlockNav">
<tr><th>objectblocknavigation_startindex</th><td><%= objectblocknavigation_startindex %></td></tr>
<tr><th>objectblocknavigation_endindex</th><td><%= objectblocknavigation_endindex %></td></tr>
<tr><th>objectblocknavigation_total</th><td><%= objectblocknavigation_total %></td></tr>
<tr><th>objectblocknavigation_linkprevblock</th><td><a href="<%= objectblocknavigation_linkprevblock %>">objectblocknavigation_linkprevblock</a></td></tr>
<tr><th>objectblocknavigation_linknextblock</th><td><a href="<%= objectblocknavigation_linknextblock %>">objectblocknavigation_linknextblock</a></td></tr>
<tr><th>objectblocknavigation_currentblocksize</th><td><%= objectblocknavigation_currentblocksize %></td></tr>
<tr><th>objectblocknavigation_actualblocksize</th><td><%= objectblocknavigation_actualblocksize %></td></tr>
<tr><th>objectblocknavigation_linkresizeblock</th><td><a href="<%= objectblocknavigation_linkresizeblock %>">objectblocknavigation_linkresizeblock</a></td></tr>
<tr><th>objectblocknavigation_hasnextblock</th><td><%= objectblocknavigation_hasnextblock %></td></tr>
<tr><th>objectblocknavigation_hasprevblock</th><td><%= objectblocknavigation_hasprevblock %></td></tr>
</table>
</dn:objectBlockNav>
<dn:path>
<table class="path">
<tr><th>path_linkview</th><td><a href="<%= path_linkview %>">path_linkview</a></td></tr>
<tr><th>path_name</th><td><%= path_name %></td></tr>
<tr><th>path_haslink</th><td><%= path_haslink %></td></tr>
<tr><th>path_islast</th><td><%= path_islast %></td></tr>
<tr><th>path_isfirst</th><td><%= path_isfirst %></td></tr>
</table>
</dn:path>
<dn:contactSearch>
<table class="contactSearch">
<tr><th>contactsearch_linknew</th><td><a href="<%= contactsearch_linknew %>">contactsearch_linknew</a></td></tr>
</table>
</dn:contactSearch>
<dn:contactFolder>
<table class="contactFolder">
<tr><th>contactfolder_id</th><td><%= contactfolder_id %></td></tr>
<tr><th>contactfolder_linkview</th><td><a href="<%= contactfolder_linkview %>">contactfolder_linkview</a></td></tr>
<tr><th>contactfolder_linknewcontact</th><td><a href="<%= contactfolder_linknewcontact %>">contactfolder_linknewcontact</a></td></tr>
<tr><th>contactfolder_linkdeleteselected</th><td><a href="<%= contactfolder_linkdeleteselected %>">contactfolder_linkdeleteselected</a></td></tr>
<tr><th>contactfolder_linkcopyselected</th><td><a href="<%= contactfolder_linkcopyselected %>">contactfolder_linkcopyselected</a></td></tr>
<tr><th>contactfolder_linkmoveselected</th><td><a href="<%= contactfolder_linkmoveselected %>">contactfolder_linkmoveselected</a></td></tr>
<tr><th>contactfolder_linkimportoutlook</th><td><a href="<%= contactfolder_linkimportoutlook %>">contactfolder_linkimportoutlook</a></td></tr>
<tr><th>contactfolder_currentfilter</th><td><%= contactfolder_currentfilter %></td></tr>
<tr><th>contactfolder_canwrite</th><td><%= contactfolder_canwrite %></td></tr>
<tr><th>contactfolder_candelete</th><td><%= contactfolder_candelete %></td></tr>
<tr><th>contactfolder_cancreate</th><td><%= contactfolder_cancreate %></td></tr>
<tr><th>contactfolder_isbase</th><td><%= contactfolder_isbase %></td></tr>
<tr><th>contactfolder_name</th><td><%= contactfolder_name %></td></tr>
<tr><th>contactfolder_pathname</th><td><%= contactfolder_pathname %></td></tr>
</table>
<form method="post" action="">
<dn:columnSort column="first">
<table class="columnSort">
<tr><th>columnsort_currentsorting</th><td><%= columnsort_currentsorting %></td></tr>
<tr><th>columnsort_linksortascending</th><td><a href="<%= columnsort_linksortascending %>">columnsort_linksortascending</a></td></tr>
<tr><th>columnsort_linksortdescending</th><td><a href="<%= columnsort_linksortdescending %>">columnsort_linksortdescending</a></td></tr>
<tr><th>columnsort_linktogglesorting</th><td><a href="<%= columnsort_linktogglesorting %>">columnsort_linktogglesorting</a></td></tr>
</table>
</dn:columnSort>
<dn:columnSort column="last">
<table class="columnSort">
<tr><th>columnsort_currentsorting</th><td><%= columnsort_currentsorting %></td></tr>
<tr><th>columnsort_linksortascending</th><td><a href="<%= columnsort_linksortascending %>">columnsort_linksortascending</a></td></tr>
<tr><th>columnsort_linksortdescending</th><td><a href="<%= columnsort_linksortdescending %>">columnsort_linksortdescending</a></td></tr>
<tr><th>columnsort_linktogglesorting</th><td><a href="<%= columnsort_linktogglesorting %>">columnsort_linktogglesorting</a></td></tr>
</table>
</dn:columnSort>
<dn:columnSort column="company">
<table class="columnSort">
<tr><th>columnsort_currentsorting</th><td><%= columnsort_currentsorting %></td></tr>
<tr><th>columnsort_linksortascending</th><td><a href="<%= columnsort_linksortascending %>">columnsort_linksortascending</a></td></tr>
<tr><th>columnsort_linksortdescending</th><td><a href="<%= columnsort_linksortdescending %>">columnsort_linksortdescending</a></td></tr>
<tr><th>columnsort_linktogglesorting</th><td><a href="<%= columnsort_linktogglesorting %>">columnsort_linktogglesorting</a></td></tr>
</table>
</dn:columnSort>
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
</dn:contact><% } %>
</dn:objectList>
<% Object tree = session.getAttribute("Base_Contacts"); pageContext.setAttribute("Base_FolderTree", tree == null ? null : ((com.welrelor.freedom.model.TreeNode)tree).getDescendants()); %>
<label>Destination <select name="IDFolderDest"><dn:objectList listname="Base_FolderTree" type="folders"><dn:contactFolder><option value="<%= contactfolder_id %>"><%= contactfolder_name %></option></dn:contactFolder></dn:objectList></select></label><br>

<button type="submit" formaction="<%= contactfolder_linkdeleteselected %>">Delete selected</button>
<button type="submit" formaction="<%= contactfolder_linkcopyselected %>">Copy selected</button>
<button type="submit" formaction="<%= contactfolder_linkmoveselected %>">Move selected</button>
</form>
<form method="post" action="<%= contactfolder_linkimportoutlook %>" enctype="multipart/form-data">
<label>Contacts file (CSV) <input type="file" name="File1"></label><br>
<button type="submit">Import</button>
</form>
</dn:contactFolder>
</body>
</html>
