<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Folder</title></head>
<body>
<h1>Folder</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:manageFolder>
<% if (!managefolder_isnew.booleanValue()) { %>
<dn:manageNewLinks>
<table class="manageNewLinks">
<tr><th>managenewlinks_linknew</th><td><a href="<%= managenewlinks_linknew %>">managenewlinks_linknew</a></td></tr>
<tr><th>managenewlinks_linknewlinkto</th><td><a href="<%= managenewlinks_linknewlinkto %>">managenewlinks_linknewlinkto</a></td></tr>
</table>
</dn:manageNewLinks>
<% } %>
<table class="manageFolder">
<tr><th>managefolder_name</th><td><%= managefolder_name %></td></tr>
<tr><th>managefolder_owner</th><td><%= managefolder_owner %></td></tr>
<tr><th>managefolder_originalname</th><td><%= managefolder_originalname %></td></tr>
<tr><th>managefolder_isnew</th><td><%= managefolder_isnew %></td></tr>
<tr><th>managefolder_islinked</th><td><%= managefolder_islinked %></td></tr>
<tr><th>managefolder_isshared</th><td><%= managefolder_isshared %></td></tr>
<tr><th>managefolder_canshare</th><td><%= managefolder_canshare %></td></tr>
<% if (!managefolder_isnew.booleanValue()) { %><tr><th>managefolder_linkdelete</th><td><a href="<%= managefolder_linkdelete %>">managefolder_linkdelete</a></td></tr><% } %>
<tr><th>managefolder_linkupdate</th><td><a href="<%= managefolder_linkupdate %>">managefolder_linkupdate</a></td></tr>
<% if (managefolder_canshare.booleanValue() && !managefolder_isnew.booleanValue()) { %><tr><th>managefolder_linkaddshare</th><td><a href="<%= managefolder_linkaddshare %>">managefolder_linkaddshare</a></td></tr><% } %>
<tr><th>managefolder_linkgroup</th><td><a href="<%= managefolder_linkgroup %>">managefolder_linkgroup</a></td></tr>
<% if (!managefolder_isnew.booleanValue()) { %><tr><th>managefolder_linknew</th><td><a href="<%= managefolder_linknew %>">managefolder_linknew</a></td></tr><% } %>
<% if (!managefolder_isnew.booleanValue()) { %><tr><th>managefolder_linkmanage</th><td><a href="<%= managefolder_linkmanage %>">managefolder_linkmanage</a></td></tr><% } %>
<% if (!managefolder_isnew.booleanValue()) { %><tr><th>managefolder_linkview</th><td><a href="<%= managefolder_linkview %>">managefolder_linkview</a></td></tr><% } %>
</table>
<form method="post" action="<%= managefolder_linkupdate %>">
<input type="hidden" name="GroupName" value="<%= request.getParameter("GroupName") == null ? "" : request.getParameter("GroupName") %>">
<input type="hidden" name="IDFolder" value="<%= request.getParameter("IDFolder") == null ? "" : request.getParameter("IDFolder") %>">
<label>Name <input type="text" name="name" value="<%= managefolder_name == null ? "" : managefolder_name %>"></label><br>
<label>Parent folder id <input type="text" name="IDFolderDest"></label><br>
<button type="submit">OK</button>

</form>
</dn:manageFolder>
<h2>Shares</h2>
<dn:objectList>
<dn:share>
<table class="share">
<tr><th>share_name</th><td><%= share_name %></td></tr>
<tr><th>share_linkdelete</th><td><a href="<%= share_linkdelete %>">share_linkdelete</a></td></tr>
<tr><th>share_linkupdate</th><td><a href="<%= share_linkupdate %>">share_linkupdate</a></td></tr>
<tr><th>share_linkview</th><td><a href="<%= share_linkview %>">share_linkview</a></td></tr>
<tr><th>share_accesspassword</th><td><%= share_accesspassword %></td></tr>
<tr><th>share_isaccessall</th><td><%= share_isaccessall %></td></tr>
<tr><th>share_isaccesspublic</th><td><%= share_isaccesspublic %></td></tr>
<tr><th>share_isaccesspublicallowed</th><td><%= share_isaccesspublicallowed %></td></tr>
<tr><th>share_isaccesspassword</th><td><%= share_isaccesspassword %></td></tr>
<tr><th>share_isaccessusers</th><td><%= share_isaccessusers %></td></tr>
<tr><th>share_isnew</th><td><%= share_isnew %></td></tr>
<tr><th>share_usersol</th><td><%= share_usersol %></td></tr>
</table>
</dn:share>
</dn:objectList>
</body>
</html>
