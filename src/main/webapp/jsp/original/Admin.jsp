<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Administration</title></head>
<body>
<h1>Administration</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:adminAccount>
<table class="adminAccount">
<tr><th>adminaccount_linkmanualbackup</th><td><a href="<%= adminaccount_linkmanualbackup %>">adminaccount_linkmanualbackup</a></td></tr>
<tr><th>adminaccount_linkviewlicense</th><td><a href="<%= adminaccount_linkviewlicense %>">adminaccount_linkviewlicense</a></td></tr>
<tr><th>adminaccount_linkviewscanpreferences</th><td><a href="<%= adminaccount_linkviewscanpreferences %>">adminaccount_linkviewscanpreferences</a></td></tr>
<tr><th>adminaccount_linkupdateconfiguration</th><td><a href="<%= adminaccount_linkupdateconfiguration %>">adminaccount_linkupdateconfiguration</a></td></tr>
</table>
</dn:adminAccount>
<h2>Configuration</h2>
<form method="post" action="<%= request.getContextPath() %>/home.do">
<input type="hidden" name="Action" value="UpdateConfiguration">
<input type="hidden" name="CustomPage" value="Admin.jsp">
<dn:configurationProperty name="Security.MaxFileUploadSize">
<label>Largest upload (MB) <input type="text" name="CFG.Security.MaxFileUploadSize" value="<%= configurationproperty_value == null ? "" : configurationproperty_value %>"></label><br>
</dn:configurationProperty>
<dn:configurationProperty name="Web.NumberOfStartupTips">
<label>Start-up tips <input type="text" name="CFG.Web.NumberOfStartupTips" value="<%= configurationproperty_value == null ? "" : configurationproperty_value %>"></label><br>
</dn:configurationProperty>
<dn:configurationProperty name="Web.LoginLogo">
<label>Logo of the login page <input type="text" name="CFG.Web.LoginLogo" value="<%= configurationproperty_value == null ? "" : configurationproperty_value %>"></label><br>
</dn:configurationProperty>
<button type="submit">OK</button>

</form>
<h2>Logo</h2>
<form method="post" enctype="multipart/form-data" action="<dn:logoUpload/>"><label>Image <input type="file" name="Logo"></label><br><button type="submit">Upload</button></form>
<h2>Backup</h2>
<form method="post" action="<%= request.getContextPath() %>/home.do">
<input type="hidden" name="Action" value="ManualBackup">
<label>Folder <input type="text" name="CFG.Backup.BasePath"></label><br>
<label>Copies kept <input type="text" name="CFG.Backup.KeepCopies"></label><br>
<label><input type="checkbox" name="CFG.Backup.EmbeddedDatabase" value="true"> Database</label><br>
<label><input type="checkbox" name="CFG.Backup.MailQueue" value="true"> Mail queue</label><br>
<label><input type="checkbox" name="CFG.Backup.UserFolders" value="true"> User folders</label><br>
<button type="submit">OK</button>

</form>
<h2>Instant message to the users</h2>
<dn:xmppBroadcast>
<table class="xmppBroadcast">
<tr><th>xmppbroadcast_linksendtoalldomains</th><td><a href="<%= xmppbroadcast_linksendtoalldomains %>">xmppbroadcast_linksendtoalldomains</a></td></tr>
<tr><th>xmppbroadcast_linksendtodomain</th><td><a href="<%= xmppbroadcast_linksendtodomain %>">xmppbroadcast_linksendtodomain</a></td></tr>
</table>
<form method="post" action="<%= xmppbroadcast_linksendtodomain %>">
<label>Body<br><textarea name="Body" rows="10" cols="70"></textarea></label><br>
<button type="submit">Send to this domain</button>
<button type="submit" formaction="<%= xmppbroadcast_linksendtoalldomains %>">Send to all domains</button>
</form>
</dn:xmppBroadcast>
</body>
</html>
