<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Community registered</title></head>
<body>
<h1>Community registered</h1>
<p>Community: <%= request.getAttribute("community") %></p>
<p>Domain: <%= request.getAttribute("domain") %>, user name: <%= request.getAttribute("username") %></p>
<p><a href="<%= request.getContextPath() %>/login">Log in</a></p>
</body>
</html>
