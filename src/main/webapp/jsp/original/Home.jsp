<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Home</title></head>
<body>
<h1>Home</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:account>
<table class="account">
<tr><th>account_username</th><td><%= account_username %></td></tr>
<tr><th>account_communityname</th><td><%= account_communityname %></td></tr>
<tr><th>account_domainname</th><td><%= account_domainname %></td></tr>
<tr><th>account_fullname</th><td><%= account_fullname %></td></tr>
<tr><th>account_logindate</th><td><%= account_logindate %></td></tr>
<tr><th>account_previouslogindate</th><td><%= account_previouslogindate %></td></tr>
<tr><th>account_lastpasswordchangedate</th><td><%= account_lastpasswordchangedate %></td></tr>
<tr><th>account_isadmin</th><td><%= account_isadmin %></td></tr>
<tr><th>account_issuperadmin</th><td><%= account_issuperadmin %></td></tr>
<tr><th>account_ismanager</th><td><%= account_ismanager %></td></tr>
<tr><th>account_isdefaultcommunity</th><td><%= account_isdefaultcommunity %></td></tr>
<tr><th>account_isfirstlogin</th><td><%= account_isfirstlogin %></td></tr>
<tr><th>account_usexmppapplet</th><td><%= account_usexmppapplet %></td></tr>
<tr><th>account_linkreload</th><td><a href="<%= account_linkreload %>">account_linkreload</a></td></tr>
<tr><th>account_linkhome</th><td><a href="<%= account_linkhome %>">account_linkhome</a></td></tr>
<tr><th>account_diskusage</th><td><%= account_diskusage %></td></tr>
<tr><th>account_diskquota</th><td><%= account_diskquota %></td></tr>
<tr><th>account_communitydiskusage</th><td><%= account_communitydiskusage %></td></tr>
<tr><th>account_communitydiskquota</th><td><%= account_communitydiskquota %></td></tr>
<tr><th>account_isunlimiteddiskquota</th><td><%= account_isunlimiteddiskquota %></td></tr>
<tr><th>account_isunlimitedcommunitydiskquota</th><td><%= account_isunlimitedcommunitydiskquota %></td></tr>
<tr><th>account_linkupdatepreferences</th><td><a href="<%= account_linkupdatepreferences %>">account_linkupdatepreferences</a></td></tr>
<tr><th>account_linkeditpreferences</th><td><a href="<%= account_linkeditpreferences %>">account_linkeditpreferences</a></td></tr>
<tr><th>account_linklogout</th><td><a href="<%= account_linklogout %>">account_linklogout</a></td></tr>
<tr><th>account_linkupdatepassword</th><td><a href="<%= account_linkupdatepassword %>">account_linkupdatepassword</a></td></tr>
<tr><th>account_linkgetnotifications</th><td><a href="<%= account_linkgetnotifications %>">account_linkgetnotifications</a></td></tr>
<tr><th>account_linkeditpersonalinfo</th><td><a href="<%= account_linkeditpersonalinfo %>">account_linkeditpersonalinfo</a></td></tr>
<tr><th>account_linkviewlicense</th><td><a href="<%= account_linkviewlicense %>">account_linkviewlicense</a></td></tr>
<tr><th>account_linkviewnextstartuptip</th><td><a href="<%= account_linkviewnextstartuptip %>">account_linkviewnextstartuptip</a></td></tr>
<tr><th>account_linkviewxmppappletpage</th><td><a href="<%= account_linkviewxmppappletpage %>">account_linkviewxmppappletpage</a></td></tr>
<tr><th>account_linkviewannouncements</th><td><a href="<%= account_linkviewannouncements %>">account_linkviewannouncements</a></td></tr>
</table>
</dn:account>
</body>
</html>
