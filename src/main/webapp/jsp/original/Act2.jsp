<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Activation key accepted</title></head>
<body>
<h1>Activation key accepted</h1>
<p><a href="<%= request.getContextPath() %>/login">Log in</a></p>
</body>
</html>
