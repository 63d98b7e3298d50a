<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Logged in elsewhere</title></head>
<body>
<h1>Logged in elsewhere</h1>
<p><a href="<%= request.getContextPath() %>/login">Log in</a></p>
</body>
</html>
