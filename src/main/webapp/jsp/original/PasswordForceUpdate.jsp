<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Set a new password</title></head>
<body>
<h1>Set a new password</h1>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<p>User <%= request.getAttribute("Base_UserName") %>: the account has no password yet.</p>
<form method="post" action="<%= request.getContextPath() %>/home.do">
<input type="hidden" name="Action" value="ForceUpdatePassword">
<input type="hidden" name="username" value="<%= request.getAttribute("Base_UserName") %>">
<input type="hidden" name="domain" value="<%= request.getAttribute("Base_DomainName") %>">
<label>Current password <input type="password" name="password"></label><br>
<label>New password <input type="password" name="Password1"></label><br>
<label>New password again <input type="password" name="Password2"></label><br>
<button type="submit">OK</button>

</form>
</body>
</html>
