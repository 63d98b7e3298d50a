<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Sign up</title></head>
<body>
<h1>Sign up</h1>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<h2>User</h2>
<form method="post" action="<%= request.getContextPath() %>/selfregister.do">
<input type="hidden" name="Action" value="RegisterUser">
<label>User name <input type="text" name="username"></label><br>
<label>Password <input type="password" name="password"></label><br>
<label>First name <input type="text" name="firstname"></label><br>
<label>Middle name <input type="text" name="middlename"></label><br>
<label>Last name <input type="text" name="lastname"></label><br>
<button type="submit">Sign up</button>

</form>
<h2>Community</h2>
<form method="post" action="<%= request.getContextPath() %>/selfregister.do">
<input type="hidden" name="Action" value="RegisterCommunity">
<label>Community <input type="text" name="community"></label><br>
<label>User name <input type="text" name="username"></label><br>
<label>Password <input type="password" name="password"></label><br>
<label>First name <input type="text" name="firstname"></label><br>
<label>Middle name <input type="text" name="middlename"></label><br>
<label>Last name <input type="text" name="lastname"></label><br>
<button type="submit">Sign up</button>

</form>
<h2>Domain</h2>
<form method="post" action="<%= request.getContextPath() %>/selfregister.do">
<input type="hidden" name="Action" value="RegisterDomain">
<label>Domain <input type="text" name="domain"></label><br>
<label>Administrator password <input type="password" name="password"></label><br>
<label>First name <input type="text" name="firstname"></label><br>
<label>Middle name <input type="text" name="middlename"></label><br>
<label>Last name <input type="text" name="lastname"></label><br>
<button type="submit">Sign up</button>

</form>
</body>
</html>
