<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>External mail accounts</title></head>
<body>
<h1>External mail accounts</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:emailAccountCheckResult>
<table class="emailAccountCheckResult">
<tr><th>emailaccountcheckresult_isaftercheck</th><td><%= emailaccountcheckresult_isaftercheck %></td></tr>
<tr><th>emailaccountcheckresult_isnewmessages</th><td><%= emailaccountcheckresult_isnewmessages %></td></tr>
<tr><th>emailaccountcheckresult_hasexception</th><td><%= emailaccountcheckresult_hasexception %></td></tr>
<tr><th>emailaccountcheckresult_exceptionmessage</th><td><%= emailaccountcheckresult_exceptionmessage %></td></tr>
<tr><th>emailaccountcheckresult_numnewmessages</th><td><%= emailaccountcheckresult_numnewmessages %></td></tr>
</table>
</dn:emailAccountCheckResult>
<p><a href="<dn:emailAccountNewLink/>">New account</a></p>
<dn:objectList>
<dn:emailAccount>
<table class="emailAccount">
<tr><th>emailaccount_id</th><td><%= emailaccount_id %></td></tr>
<tr><th>emailaccount_userName</th><td><%= emailaccount_userName %></td></tr>
<tr><th>emailaccount_password</th><td><%= emailaccount_password %></td></tr>
<tr><th>emailaccount_serverName</th><td><%= emailaccount_serverName %></td></tr>
<tr><th>emailaccount_port</th><td><%= emailaccount_port %></td></tr>
<tr><th>emailaccount_toFolder</th><td><%= emailaccount_toFolder %></td></tr>
<tr><th>emailaccount_isnew</th><td><%= emailaccount_isnew %></td></tr>
<tr><th>emailaccount_leaveOnServer</th><td><%= emailaccount_leaveOnServer %></td></tr>
<tr><th>emailaccount_asDaemon</th><td><%= emailaccount_asDaemon %></td></tr>
<tr><th>emailaccount_linkedit</th><td><a href="<%= emailaccount_linkedit %>">emailaccount_linkedit</a></td></tr>
<tr><th>emailaccount_linkdelete</th><td><a href="<%= emailaccount_linkdelete %>">emailaccount_linkdelete</a></td></tr>
<tr><th>emailaccount_linkcheck</th><td><a href="<%= emailaccount_linkcheck %>">emailaccount_linkcheck</a></td></tr>
<tr><th>emailfolder_name</th><td><%= emailfolder_name %></td></tr>
<tr><th>emailaccount_linkpost</th><td><a href="<%= emailaccount_linkpost %>">emailaccount_linkpost</a></td></tr>
</table>
</dn:emailAccount>
</dn:objectList>
</body>
</html>
