<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Logged out</title></head>
<body>
<h1>Logged out</h1>
<p><a href="<%= request.getContextPath() %>/login">Log in again</a></p>
</body>
</html>
